/*
 * Lets the user pick images from one folder and move them into the private album. A tap toggles an
 * item in selectedItems, then refreshes the grid and the import button. Import copies the
 * selection and runs the moves on a worker thread. Back on the UI thread it sets the result and
 * closes this screen, along with FolderSelectionActivity if ActivityStack still holds one. The
 * activity pushes itself onto ActivityStack in onCreate and removes itself in onDestroy.
 */
package com.drarivik.browser.privatealbum;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.bumptech.glide.Glide;
import com.drarivik.browser.privatealbum.utils.ActivityStack;
import com.drarivik.browser.privatealbum.utils.AlbumManager;
import com.drarivik.browser.privatealbum.utils.ImageUtils;
import com.drarivik.browser.privatealbum.utils.MediaItem;
import com.drarivik.download_refactor.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The images of one device folder (extra_selected_folder_name, from FolderSelectionActivity).
 * The chosen ones are moved into the private album: the file goes to the album's photo folder, it
 * gets a private album row and leaves the device's media store. The result goes to AlbumActivity:
 * 1 when something was moved, 2 when nothing changed.
 */
public class ImageSelectionActivity extends Activity {
    public static final int RESULT_CODE_MOVE = 1;
    public static final int RESULT_CODE_NO_CHANGE = 2;

    /**
     * Filled once in onCreate; grid positions index into this list.
     */
    private final List<MediaItem> items = new ArrayList<MediaItem>();
    /**
     * Holds the same objects as items. Toggling depends on remove returning false for an item that
     * is not in the list.
     */
    private final List<MediaItem> selectedItems = new ArrayList<MediaItem>();
    private TextView importButton;
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_selection);
        // Set first, so backing out before any import reports no change.
        setResult(RESULT_CODE_NO_CHANGE);

        String folderName = getIntent().getStringExtra("extra_selected_folder_name");
        List<MediaItem> folderItems = AlbumManager.getInstance().getFolderItems(folderName);
        // An unknown folder gives an empty grid.
        if (folderItems != null) {
            items.addAll(folderItems);
        }

        ((TextView) findViewById(R.id.image_selection_title)).setText(folderName);
        findViewById(R.id.image_selection_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        importButton = (TextView) findViewById(R.id.image_selection_import);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importSelected();
            }
        });
        gridView = (GridView) findViewById(R.id.image_selection_gridview);
        gridView.setAdapter(new ImageAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MediaItem item = items.get(position);
                // remove returns true when the item was selected, which deselects it; otherwise
                // the item is added. So the first tap selects and the second tap deselects.
                if (!selectedItems.remove(item)) {
                    selectedItems.add(item);
                }
                ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
                updateImportButton();
            }
        });
        // Called once at the start so the button begins disabled and shows a count of 0.
        updateImportButton();
        ActivityStack.getInstance().push(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    private void updateImportButton() {
        importButton.setEnabled(!selectedItems.isEmpty());
        importButton.setText(getString(R.string.image_selection_import, selectedItems.size()));
    }

    private void importSelected() {
        // A copy, so taps on the UI thread during the move cannot change the list the worker is
        // iterating.
        final List<MediaItem> toMove = new ArrayList<MediaItem>(selectedItems);
        // Disabled so a second tap cannot start a second move of the same files. It is not enabled
        // again, because the screen finishes after the moves.
        importButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int moved = 0;
                for (MediaItem item : toMove) {
                    if (moveToAlbum(item)) {
                        moved++;
                    }
                }
                if (moved > 0) {
                    // AlbumManager is reset only when at least one file actually moved.
                    AlbumManager.getInstance().reset();
                }
                final int result = moved > 0 ? RESULT_CODE_MOVE : RESULT_CODE_NO_CHANGE;
                // setResult and the finishes run back on the UI thread; result is final so this
                // runnable can read it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(result);
                        // The folder list goes too, so the album is shown again.
                        Activity folders = ActivityStack.getInstance().findActivity(FolderSelectionActivity.class);
                        if (folders != null) {
                            folders.finish();
                        }
                        finish();
                    }
                });
            }
        }, "ImageSelection").start();
    }

    /**
     * Moves the file into the album's photo folder under a free name.
     */
    private boolean moveToAlbum(MediaItem item) {
        File source = new File(item.getFilePath());
        File dir = new File(PathUtil.getPhotoDir());
        // Fails when the source file is gone, or when the photo folder neither exists nor can be
        // created.
        if (!source.exists() || (!dir.exists() && !dir.mkdirs())) {
            return false;
        }
        File target = new File(dir, source.getName());
        // Takes the first free name: photo.jpg, then 1_photo.jpg, 2_photo.jpg and so on. Each
        // attempt prefixes the original name, not the previous attempt.
        for (int i = 1; target.exists(); i++) {
            target = new File(dir, i + "_" + source.getName());
        }
        // renameTo moves the file without copying it and returns false when it cannot, for example
        // across file systems. The item then counts as not moved and its media-store row stays.
        if (!source.renameTo(target)) {
            return false;
        }
        // The new path is registered first and then the old media-store row is deleted. The delete
        // result is not checked, so the item counts as moved either way.
        ImageUtils.insertImage(this, target.getPath());
        getContentResolver().delete(Uri.parse(item.getUri()), null, null);
        return true;
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Only new views are inflated, and the play button and duration mask are hidden
                // once at that point; recycled views keep them hidden.
                convertView = getLayoutInflater().inflate(R.layout.album_image_item, parent, false);
                convertView.findViewById(R.id.small_video_play_button).setVisibility(View.GONE);
                convertView.findViewById(R.id.album_video_duration_mask).setVisibility(View.GONE);
            }
            MediaItem item = items.get(position);
            ImageView image = (ImageView) convertView.findViewById(R.id.album_image);
            // Loads by the item's uri; image_small is shown while loading and when loading fails.
            Glide.with(ImageSelectionActivity.this).load(item.getUri()).asBitmap().centerCrop()
                    .placeholder(R.drawable.image_small).error(R.drawable.image_small).into(image);
            View checkbox = convertView.findViewById(R.id.album_checkbox);
            checkbox.setVisibility(View.VISIBLE);
            // Set on every bind, so a recycled view never keeps the selection of the item it
            // showed before.
            checkbox.setSelected(selectedItems.contains(item));
            return convertView;
        }
    }
}
