/*
 * Shows a list of private videos as RecyclerView rows. setData hands over the video list, the
 * selected list and a mode, then forces a full rebind; until then the adapter reports no items.
 * bind takes the title from the path's last segment and reads the size from disk. It styles the
 * row by its played flag, loads the thumbnail with Glide, shows the duration, and shows a check
 * box only in mode 3. Clicks and long presses go to the optional listener with the row's position
 * and item.
 */
package com.drarivik.browser.privatealbum;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.bumptech.glide.Glide;
import com.drarivik.browser.privatealbum.utils.MediaItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PrivateVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<MediaItem> videoList;
    /**
     * Consulted only when mode is 3, through contains, so it must be non-null in that mode.
     */
    private List<MediaItem> selectedList;
    private LayoutInflater inflater;
    private OnItemClickListener itemClickListener;
    private int mode;

    public PrivateVideoAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // Before setData, or after setData with a null list, the adapter is empty.
        return videoList != null ? videoList.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.private_video_item_layout, parent, false);
        return new PrivateVideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((PrivateVideoViewHolder)holder).bind(videoList.get(position), position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Both lists are kept by reference and read on every bind, so later changes to them appear
     * only after the rows are rebound.
     */
    public void setData(List<MediaItem> selectedList, List<MediaItem> videoList, int mode) {
        this.mode = mode;
        this.selectedList = selectedList;
        this.videoList = videoList;
        notifyDataSetChanged();
    }

    /**
     * The position must lie within getItemCount(); no bounds check is made here.
     */
    public MediaItem getItem(int position) {
        return videoList.get(position);
    }

    private class PrivateVideoViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailImage;
        private ImageView checkBox;
        private TextView timeText;
        private TextView sizeText;
        private TextView titleText;
        private View rootView;

        private PrivateVideoViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.checkBox = (ImageView) itemView.findViewById(R.id.private_video_checkbox);
            this.thumbnailImage = (ImageView) itemView.findViewById(R.id.private_video_image);
            this.titleText = (TextView) itemView.findViewById(R.id.private_video_name);
            this.timeText = (TextView) itemView.findViewById(R.id.private_video_time);
            this.sizeText = (TextView) itemView.findViewById(R.id.private_video_size);
        }

        /**
         * A missing path or a directory is reported as size 0 rather than failing.
         */
        private String formatFileSize(String filePath) {
            long size = 0;
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                size = file.length();
            }

            return Formatter.formatFileSize(context, size);
        }

        private void bind(final MediaItem item, final int position) {
            String data = item.getFilePath();
            Uri uri = Uri.parse(data);
            // The path is parsed as a Uri only to take its last segment, e.g.
            // "/storage/videos/clip.mp4" gives "clip.mp4".
            String title = uri.getLastPathSegment();
            titleText.setText(title);

            String size = formatFileSize(data);
            sizeText.setText(size);

            // 0 means the video has not been played yet
            if (item.isVideoPlayedFlag() == 0) {
                // Each branch sets the background, both colors and the typeface, so a recycled row
                // never keeps the styling of the item it showed before.
                rootView.setBackgroundResource(R.drawable.private_video_item_not_seen_bg);
                sizeText.setTextColor(context.getResources().getColor(R.color.private_video_not_seen_size_color));
                titleText.setTextColor(context.getResources().getColor(R.color.private_video_not_seen_title_color));
                titleText.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                rootView.setBackgroundResource(R.drawable.private_video_item_click_bg);
                sizeText.setTextColor(context.getResources().getColor(R.color.private_video_default_size_color));
                titleText.setTextColor(context.getResources().getColor(R.color.private_video_default_title_color));
                titleText.setTypeface(Typeface.DEFAULT);
            }

            // The check box's tag records which item this holder last loaded. When the same item
            // is bound again, the thumbnail load and the duration text are skipped and the earlier
            // ones stay.
            MediaItem imageTag = (MediaItem) checkBox.getTag();
            if (imageTag == null || !imageTag.equals(item)) {
                checkBox.setTag(item);
                // The same small video drawable stands in while loading and when loading fails.
                Glide.with(context).load(item.getThumbUrl()).asBitmap().
                        centerCrop().placeholder(R.drawable.video_small).error(R.drawable.video_small).into(thumbnailImage);

                int time = item.getDuration();

                // A duration of -1 is not formatted, and the time text is cleared.
                if (time != -1) {
                    String timeString = formatTime(time);
                    timeText.setText(timeString);
                } else {
                    timeText.setText("");
                }
            }

            // mode 3 shows the selection check box
            if (mode == 3) {
                checkBox.setVisibility(View.VISIBLE);
                // Selection is matched with contains, which relies on MediaItem equality, so an
                // equal but distinct instance still shows as selected.
                if (selectedList.contains(item)) {
                    checkBox.setSelected(true);
                } else {
                    checkBox.setSelected(false);
                }
            } else {
                checkBox.setVisibility(View.GONE);
            }

            // Listeners are replaced on every bind, and the position they pass is the one from
            // this bind. The listener field is read at click time, so it may be set after rows are
            // bound.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(rootView, position, item);
                    }
                }
            });

            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemLongClick(rootView, position, item);
                    }
                    // Returning true consumes the long press, so the normal click does not
                    // also fire when the finger is released.
                    return true;
                }
            });
        }

        /**
         * The int is taken as milliseconds since the epoch and printed on a 24-hour clock in a
         * fixed time zone rather than the device's default.
         */
        private String formatTime(int time) {
            Date date = new Date(time);
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("Africa/Casablanca"));
            return format.format(date);
        }
    }

    /**
     * 点击和长按的监听事件的回调接口
     */
    public interface OnItemClickListener {
        /**
         * Both callbacks get the row's root view, its position from the last bind and its item.
         */
        void onItemLongClick(View view, int position, MediaItem item);

        void onItemClick(View view, int position, MediaItem item);
    }
}
