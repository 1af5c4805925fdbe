/*
 * Runs a full-screen gallery of the images gathered for one page URL, switching between a
 * swipeable single-image pager and a thumbnail grid with optional multi-selection. initialize
 * builds the item list from the URLs registered for sourceUrl. It then wires the grid adapter and
 * the GalleryViewPager adapter around that same list, so both views show the same items in the
 * same order. viewMode is the shared state: grid cells, bottom-menu colours, the click handler and
 * the reported stats type all branch on it. Callers set the activity, mode and URLs before
 * initialize; a back press either drops the selection or tears the gallery down and notifies the
 * OnBackClickListener.
 */
package com.drarivik.browser.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.cmcm.support.base.StringUtils;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.privatealbum.utils.MediaItem;
import com.drarivik.browser.privatealbum.widget.MatrixImageView;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.stats.GalleryModeStats;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.browser.view.impl.SmartInputPage;
import com.drarivik.download_refactor.DownloadTaskStarter;
import com.drarivik.download_refactor.DownloadUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GalleryOneImageView extends FrameLayout implements
        View.OnClickListener, SmartInputPage {
    private static final String GALLERY_LOG_TAG = "GalleryOneImageView";

    /**
     * Action codes passed as the first argument of GalleryModeStats.reportGalleryMode, one per
     * user transition or button; REPORT_TYPE_ONE and REPORT_TYPE_THUMB are the type argument,
     * chosen by getTypeForInfoc.
     */
    private static final int REPORT_ONEMODE_TOGALL = 1;
    private static final int REPORT_ONEMODE_TOTHUMB = 8;
    private static final int REPORT_THUMB_TOONE = 4;
    private static final int REPORT_THUMB_TODOWNLOAD = 6;
    private static final int REPORT_THUMB_TOSHARE = 7;
    private static final int REPORT_THUMB_SELECT_ALL = 9;
    private static final int REPORT_THUMB_UNSELECT_ALL = 10;
    private static final int REPORT_THUMB_LONG_CLICK = 11;

    private static final int REPORT_TYPE_ONE = 1;
    private static final int REPORT_TYPE_THUMB = 2;

    private static final int REPORT_THUMB_TOALL = 3;

    /**
     * Values of viewMode: SINGLE shows the pager, MULTIPLE_SELECTED the grid without checkboxes,
     * and MULTIPLE the grid with checkboxes and live selection.
     */
    private static final int SINGLE = 1;
    private static final int MULTIPLE_SELECTED = 2;
    private static final int MULTIPLE = 3;

    private Context context;
    private int viewMode = 0; // 0-close, 1-one, 2-multiple selected, 3-multiple
    /**
     * Set only by the thumb-mode button just before showMultiSelectMode, so that method can report
     * which path opened the grid; initialize, showSingleMode and closing reset it.
     */
    private boolean fromSingleMode;

    private Activity activity;
    private View pagerIndexLayout;
    private TextView gridTitle;
    private GalleryViewPager viewPager;
    private TextView pagerIndex;
    private TextView listSize;
    private TextView backIcon;
    private TextView downloadIcon;
    private TextView shareIcon;
    private TextView thumbModeIcon;
    private GridView gridView;
    private LinearLayout gridLayout;
    private LinearLayout bottomMenu;
    /**
     * Holds the intro image decoded by showIntroImage; onBackPressed recycles it.
     */
    public Bitmap bitmap;
    private ImageView oneModeIntro;
    private ImageView multiModeIntro;
    private GalleryViewPager.ImagePagerAdapter pagerAdapter;
    private ViewPager.OnPageChangeListener pageChangeListener;

    private OnBackClickListener backClickListener;
    /**
     * Shared by both adapters: the grid adapter and the pager adapter wrap this exact list, so
     * clearing or refilling it changes both views once they are notified.
     */
    private List<MediaItem> imageItems;
    /**
     * Items ticked in the grid; counts and bottom-menu colours derive from its size, and
     * multi-download iterates it.
     */
    private List<MediaItem> selectedItems;
    private List<String> imageUrls;
    /**
     * Weak references to every grid thumbnail the loader delivered, kept so recycleBitmaps can
     * free them on out-of-memory without holding them alive.
     */
    private List<WeakReference<Bitmap>> bitmapRefs;
    /**
     * sourceUrl keys the image list lookup; currentUrl is the image to open first and is re-synced
     * with the visible page on each click.
     */
    private String sourceUrl;
    private String currentUrl;

    /**
     * Index into imageItems of the page to show; loadImageList sets it to -1 until currentUrl is
     * found.
     */
    private int currentPosition = 0;

    /**
     * Listener for grid thumbnails only; the pager pages use their own listener.
     */
    private SimpleImageLoadingListener imageLoadListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // An empty URI means nothing real was loaded, so no tint is applied and nothing is
            // tracked.
            if (!TextUtils.isEmpty(imageUri)) {
                // Multiplying by a light grey slightly darkens the thumbnail; the catch covers a
                // view that is not an ImageView or has no drawable yet.
                try {
                    ((ImageView) view)
                            .getDrawable()
                            .setColorFilter(Color.argb(0xFF, 238, 238, 238),
                                    PorterDuff.Mode.MULTIPLY);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Tracked weakly so the bitmap can still be collected normally; this list only
                // grows.
                bitmapRefs.add(new WeakReference<Bitmap>(loadedImage));
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            switch (failReason.getType()) {
                // Running out of memory during a grid load frees the loader cache and every
                // tracked thumbnail not on screen.
                case OUT_OF_MEMORY:
                    recycleBitmaps();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must be called before initialize: it decides whether orientation is locked and which screen
     * opens.
     */
    public void setType(int type) {
        viewMode = type;
    }

    public GalleryOneImageView(Context context) {
        super(context);
        this.context = context;
    }

    public GalleryOneImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public GalleryOneImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Decodes the raw resource at full size in RGB_565, two bytes per pixel instead of four for
     * ARGB_8888, and keeps it in bitmap so closing can recycle it.
     */
    private void showIntroImage(int resId, ImageView view) throws IOException {
        InputStream inputStream = context.getResources().openRawResource(resId);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = 1;
        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        view.setImageBitmap(bitmap);
        inputStream.close();
    }

    /**
     * Selection state is read from the checkbox's selected flag, not from selectedItems, and the
     * item comes from the tag getView stored on the checkbox. A selected cell shows smallImage and
     * hides image, an unselected one the reverse, matching getView.
     */
    private void toggleItemSelection(ViewHolder holder) {
        MediaItem selectItem = (MediaItem) holder.checkBox.getTag();
        if (holder.checkBox.isSelected()) {
            if (selectedItems.contains(selectItem)) {
                selectedItems.remove(selectItem);
            }
            holder.checkBox.setSelected(false);
            holder.smallImage.setVisibility(GONE);
            holder.image.setVisibility(VISIBLE);
        } else {
            selectedItems.add(selectItem);
            holder.checkBox.setSelected(true);
            holder.smallImage.setVisibility(VISIBLE);
            holder.image.setVisibility(GONE);
        }

        // Download and share colours depend on whether anything is selected.
        updateBottomMenuColors();
    }

    /**
     * Builds a MediaItem whose full and thumbnail URI are the same URL, appended at the end so
     * list order follows URL order.
     */
    private void addItem(String url) {
        if (imageItems == null) {
            imageItems = new ArrayList<MediaItem>();
        }
        MediaItem mediaItem = new MediaItem();
        mediaItem.setUri(url);
        mediaItem.setOrientation(0);
        mediaItem.setThumbUrl(url);
        mediaItem.setType(1);
        imageItems.add(imageItems.size(), mediaItem);
    }

    /**
     * Cached child views of one grid cell, stored as the cell's tag; isShownInGrid also relies on
     * that tag.
     */
    private class ViewHolder {
        RelativeLayout checkBox;
        ImageView image;
        ImageView smallImage;
    }

    /**
     * Grid adapter over the shared item list; each cell carries two image views of the same
     * picture, one for the unselected look and one for the selected look.
     */
    public class GridViewAdapter extends BaseAdapter {
        List<MediaItem> items;
        DisplayImageOptions displayOptions;
        ImageSize thumbnailSize;

        public GridViewAdapter(List<MediaItem> items_) {
            items = items_;
            displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
                    .showImageForEmptyUri(R.drawable.image_small).showImageOnFail(R.drawable.image_small)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
            // Thumbnails are decoded for a quarter of the screen width with height 0; on a
            // 1080-pixel-wide screen each is sized for 270 pixels.
            thumbnailSize = new ImageSize(ScreenMetrics.getScreenWidth(context) / 4, 0);
        }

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
            MediaItem mediaItem = items.get(position);

            ViewHolder holder;
            // A recycled view without a ViewHolder tag is treated like no view, and a fresh cell
            // is inflated.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.album_image_item, null);
                holder.image = ((ImageView) convertView
                        .findViewById(R.id.album_image));
                holder.smallImage = (ImageView) convertView
                        .findViewById(R.id.album_image_small_view);
                holder.checkBox = (RelativeLayout) convertView
                        .findViewById(R.id.album_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MediaItem selectItem = (MediaItem) holder.checkBox.getTag();
            // Loading runs only when the cell is bound to a different item than before, so
            // rebinding the same cell on notifyDataSetChanged does not restart both loads.
            if (selectItem == null || !selectItem.equals(mediaItem)) {
                holder.checkBox.setTag(mediaItem);
                if (mediaItem != null) {
                    try {
                        ImageLoader.getInstance()
                                .displayImage(mediaItem.getUri(),
                                        new ImageViewAware(holder.image),
                                        displayOptions, thumbnailSize, imageLoadListener, null);
                        ImageLoader.getInstance()
                                .displayImage(mediaItem.getUri(),
                                        new ImageViewAware(holder.smallImage),
                                        displayOptions, thumbnailSize, imageLoadListener, null);
                    } catch (IllegalStateException ise) {
                        // ImageLoader throws IllegalStateException once onBackPressed has
                        // destroyed it; the cell is then left without a new image.
                        Log.w(GALLERY_LOG_TAG,
                                "displayImage() is called after ImageLoader was destroyed");
                    }
                }
            }

            // Checkboxes appear only in MULTIPLE; in every other mode the cell shows the plain
            // image, whatever selectedItems holds.
            if (viewMode == 3) {
                holder.checkBox.setVisibility(View.VISIBLE);
                if (selectedItems.contains(mediaItem)) {
                    holder.checkBox.setSelected(true);
                    holder.smallImage.setVisibility(VISIBLE);
                    holder.image.setVisibility(GONE);
                } else {
                    holder.checkBox.setSelected(false);
                    holder.smallImage.setVisibility(GONE);
                    holder.image.setVisibility(VISIBLE);
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.smallImage.setVisibility(GONE);
                holder.image.setVisibility(VISIBLE);
            }
            return convertView;
        }
    }

    // true clears the window's fullscreen flag, false sets it
    private void setFullScreen(boolean fullscreen) {
        // Both branches read the current window attributes and change only the fullscreen bit,
        // leaving other flags as they were.
        if (fullscreen) {
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attrs);
        } else {
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attrs);
        }
    }

    public interface OnBackClickListener {
        void onBack();
    }

    @Override
    public void dismiss() {

    }

    @Override
    public void restoreState(Bundle data) {
    }

    /**
     * Must be set before initialize; getView, setFullScreen and the orientation lock all use it.
     */
    public void setActivity(Activity act) {
        activity = act;
    }

    public void setOnPageStateChangedListener(
            SmartInputPage.OnPageStateChangedListener listener) {
    }

    public void setOnBackClickListener(OnBackClickListener listener) {
        backClickListener = listener;
    }

    /**
     * MainController calls this when back is pressed while the gallery shows.
     */
    @Override
    public void show() {
        onBackPressed();
    }

    /**
     * In MULTIPLE, back only drops the selection and returns to the grid without checkboxes.
     * Otherwise it closes the gallery: mode 0, fullscreen flag cleared and the downloading flag
     * reset.
     */
    public void onBackPressed() {
        if (viewMode == MULTIPLE) {
            clearSelection();
            refreshSelectionUi();
        } else {
            viewMode = 0;
            setFullScreen(true);
            PrefSettingsModel.getInstance().setGalleryDownloading(false);
            fromSingleMode = false;
            // The list is emptied and the shared ImageLoader destroyed only when a back listener
            // is registered. Afterwards any displayImage call throws IllegalStateException, which
            // both adapters catch, and initImageLoader re-creates the loader on the next
            // initialize.
            if (backClickListener != null) {
                imageItems.clear();
                if (ImageLoader.getInstance().isInited()) {
                    ImageLoader.getInstance().destroy();
                }
                backClickListener.onBack();
            }
        }

        // The intro bitmap is recycled on every back press, in either branch.
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Requires setActivity, setType and setUrl first. It resets all lists, binds views and click
     * handlers, then loads the URL list before building adapters so both wrap the filled list; the
     * mode from setType then decides which screen shows.
     */
    public void initialize(Bundle savedState) {
        fromSingleMode = false;
        // Any open mode locks portrait orientation.
        if (viewMode != 0) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        imageUrls = new ArrayList<String>();
        imageItems = new ArrayList<MediaItem>();
        // Nulled so setupPager creates a fresh pager adapter around the new imageItems instead of
        // notifying one bound to the old list.
        pagerAdapter = null;
        bitmapRefs = new ArrayList<WeakReference<Bitmap>>();
        selectedItems = new ArrayList<MediaItem>();

        pagerIndexLayout = findViewById(R.id.gallery_pager_index_layout);
        gridTitle = (TextView) findViewById(R.id.gallery_grid_title);
        viewPager = (GalleryViewPager) findViewById(R.id.gallery_viewpager);
        pagerIndex = (TextView) findViewById(R.id.gallery_pager_index);
        listSize = (TextView) findViewById(R.id.gallery_list_size);
        backIcon = (TextView) findViewById(R.id.gallery_back_icon);
        downloadIcon = (TextView) findViewById(R.id.gallery_download_icon);
        shareIcon = (TextView) findViewById(R.id.gallery_share_icon);
        thumbModeIcon = (TextView) findViewById(R.id.gallery_thumb_mode_icon);
        gridView = (GridView) findViewById(R.id.gallery_gridview);
        gridLayout = (LinearLayout) findViewById(R.id.gallery_grid_layout);
        bottomMenu = (LinearLayout) findViewById(R.id.gallery_pager_bottom_menu);
        oneModeIntro = (ImageView) findViewById(R.id.gallery_one_mode_intro);
        multiModeIntro = (ImageView) findViewById(R.id.gallery_multi_mode_intro);

        gridTitle.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        downloadIcon.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        thumbModeIcon.setOnClickListener(this);
        oneModeIntro.setOnClickListener(this);
        multiModeIntro.setOnClickListener(this);
        pagerIndexLayout.setOnClickListener(this);

        initImageLoader();
        loadImageList();
        setupGridView();
        setupPager();

        if (viewMode == SINGLE) {
            showSingleMode();
        } else if (viewMode == MULTIPLE_SELECTED || viewMode == MULTIPLE) {
            showMultiSelectMode();
        }

        // Restores the bar visibility last saved by toggleBottomMenu.
        bottomMenu
                .setVisibility(PrefSettingsModel.getInstance().isGalleryModeBarShow() ? View.VISIBLE
                        : View.INVISIBLE);
    }

    /**
     * Configures the process-wide ImageLoader once; after the destroy in onBackPressed isInited is
     * false again, so the next initialize rebuilds it.
     */
    private void initImageLoader() {
        if (!ImageLoader.getInstance().isInited()) {
            // The memory cache gets a quarter of the heap limit, so a 256 MB limit gives 64 MB;
            // LIFO serves the newest request first, so cells just scrolled to load before older
            // ones.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .threadPoolSize(5)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCacheSize((int) Runtime.getRuntime().maxMemory() / 4)
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCacheSize(100 * 1024 * 1024) // 100 MB
                    .tasksProcessingOrder(QueueProcessingType.LIFO).build();
            ImageLoader.getInstance().init(config);
        }
    }

    private void setupGridView() {
        GridViewAdapter mAdapter = new GridViewAdapter(imageItems);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A long press replaces any selection with the pressed item and switches the grid
                // to checkbox mode.
                selectedItems.clear();
                selectedItems.add(imageItems.get(position));
                refreshSelectionUi();
                showGridMode();
                GalleryModeStats.reportGalleryMode(
                        REPORT_THUMB_LONG_CLICK,
                        imageItems.size(),
                        getTypeForInfoc(),
                        0);
                // Returning true consumes the press so the item click listener does not also fire.
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // In checkbox mode a tap toggles the cell; otherwise it opens that image in the
                // pager. The holder is built from the clicked view's children, the same views its
                // tag holds.
                if (viewMode == MULTIPLE) {
                    ViewHolder holder = new ViewHolder();
                    holder.image = ((ImageView) view.findViewById(R.id.album_image));
                    holder.smallImage = ((ImageView) view.findViewById(R.id.album_image_small_view));
                    holder.checkBox = ((RelativeLayout) view.findViewById(R.id.album_checkbox));
                    toggleItemSelection(holder);
                    refreshSelectionUi();
                } else {
                    currentPosition = position;
                    showSingleMode();
                }
            }
        });
    }

    /**
     * Removing the previous listener keeps repeated initialize calls from stacking page listeners.
     */
    private void setupPager() {
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                StringBuilder sb;
                if (viewPager.getAdapter() != null) {
                    sb = new StringBuilder();
                    // Shows a one-based index over the page count, so position 2 of 10 gives 3/10.
                    sb.append(position + 1).append("/")
                            .append(viewPager.getAdapter().getCount());
                    pagerIndex.setText(sb.toString());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);

        // A single tap on any page image toggles the bottom menu; this is set before the adapter
        // exists because pages read the listener when they are created.
        viewPager
                .setOnSingleTapListener(new MatrixImageView.OnSingleTapListener() {
                    @Override
                    public void onSingleTap() {
                        toggleBottomMenu();
                    }
                });

        // The adapter is created once per initialize, which recreates the list it wraps. Later
        // calls only notify, and POSITION_NONE makes that rebuild every page.
        if (pagerAdapter == null) {
            pagerAdapter = viewPager.new ImagePagerAdapter(imageItems);
            viewPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the pager on currentPosition, sets the fullscreen flag, updates the index and button
     * colours, shows the one-time intro if needed and reports the transition.
     */
    private void showSingleMode() {
        viewMode = SINGLE;
        fromSingleMode = false;
        setFullScreen(false);

        viewPager.setCurrentItem(currentPosition);

        StringBuilder sb = new StringBuilder();
        sb.append(currentPosition + 1).append("/").append(imageItems.size());
        pagerIndex.setText(sb.toString());

        viewPager.setVisibility(View.VISIBLE);
        gridLayout.setVisibility(View.GONE);

        thumbModeIcon.setText(R.string.iconfont_gallery_thumb_mode);
        int color;
        // With a single image the thumbnail button is greyed, matching onClick, which ignores it
        // unless there are at least two images.
        if (imageItems.size() == 1) {
            color = context.getResources().getColor(
                    R.color.gallery_bottom_menu_unable);
        } else {
            color = context.getResources().getColor(R.color.gallery_toolbar);
        }
        thumbModeIcon.setTextColor(color);

        updateBottomMenuColors();
        // Both intros share one shown flag, so only the intro of whichever mode opens first is
        // ever displayed.
        if (!PrefSettingsModel.getInstance().isGalleryHasShown()) {
            try {
                showIntroImage(R.drawable.gallery_one_mode_intro, oneModeIntro);
            } catch (IOException e) {
                e.printStackTrace();
            }
            oneModeIntro.setVisibility(View.VISIBLE);
            PrefSettingsModel.getInstance().markGalleryHasShown();
        }

        GalleryModeStats.reportGalleryMode(
                REPORT_ONEMODE_TOGALL,
                imageItems.size(),
                REPORT_TYPE_ONE,
                0);
    }

    /**
     * SINGLE enables both buttons; MULTIPLE with a selection enables download and greys share;
     * MULTIPLE_SELECTED with a selection enables both; with no selection outside SINGLE both are
     * greyed.
     */
    private void updateBottomMenuColors() {
        int color;
        if (viewMode == SINGLE || selectedItems.size() > 0) {
            if (viewMode == MULTIPLE) {
                color = context.getResources().getColor(R.color.gallery_toolbar);
                downloadIcon.setTextColor(color);

                color = context.getResources().getColor(
                        R.color.gallery_bottom_menu_unable);
                shareIcon.setTextColor(color);
            } else {
                color = context.getResources().getColor(R.color.gallery_toolbar);
                downloadIcon.setTextColor(color);
                shareIcon.setTextColor(color);
            }
        } else {
            color = context.getResources().getColor(
                    R.color.gallery_bottom_menu_unable);
            downloadIcon.setTextColor(color);
            shareIcon.setTextColor(color);
        }
    }

    /**
     * Opens the grid without checkboxes, clears the fullscreen flag, and shows the selected count
     * over the total and the page title from the address bar.
     */
    private void showMultiSelectMode() {
        viewMode = MULTIPLE_SELECTED;
        setFullScreen(true);
        viewPager.setVisibility(View.GONE);
        gridLayout.setVisibility(View.VISIBLE);

        StringBuilder sb = new StringBuilder();
        // The pager adapter wraps the same list, so its count equals imageItems.size(); setupPager
        // sets it before initialize calls this.
        sb.append(selectedItems.size()).append("/")
                .append(viewPager.getAdapter().getCount());
        pagerIndex.setText(sb.toString());

        thumbModeIcon.setText(R.string.iconfont_gallery_select_all);
        updateBottomMenuColors();

        AddressBar ad = BrowserActivity.getInstance().getMainController()
                .getAddressBar();
        String pageTitle = null;
        if (ad != null) {
            pageTitle = ad.getTitle();
        }
        // An empty or missing title hides the title view.
        if (StringUtils.isEmpty(pageTitle)) {
            gridTitle.setVisibility(View.GONE);
        } else {
            gridTitle.setVisibility(View.VISIBLE);
            gridTitle.setText(pageTitle);
        }

        if (!PrefSettingsModel.getInstance().isGalleryHasShown()) {
            try {
                showIntroImage(R.drawable.gallery_multi_mode_intro,
                        multiModeIntro);
            } catch (IOException e) {
                e.printStackTrace();
            }
            multiModeIntro.setVisibility(View.VISIBLE);
            PrefSettingsModel.getInstance().markGalleryHasShown();
        }

        // fromSingleMode picks which transition code is reported.
        GalleryModeStats.reportGalleryMode(
                fromSingleMode ? REPORT_ONEMODE_TOTHUMB : REPORT_THUMB_TOALL,
                imageItems.size(),
                REPORT_TYPE_ONE,
                0);
    }

    /**
     * Switches to checkbox mode and rebinds the cells so getView shows the checkboxes.
     */
    private void showGridMode() {
        viewMode = MULTIPLE;
        thumbModeIcon.setText(R.string.iconfont_gallery_select_all);
        if (gridView.getAdapter() != null) {
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Returns to the grid without checkboxes and empties the selection, leaving the index at zero
     * over the total, such as 0/12.
     */
    private void clearSelection() {
        viewMode = MULTIPLE_SELECTED;
        if (gridView.getAdapter() != null) {
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        }
        selectedItems.clear();
        StringBuilder sb = new StringBuilder();
        sb.append(selectedItems.size()).append("/").append(imageItems.size());
        pagerIndex.setText(sb.toString());
    }

    /**
     * Replaces the list reference read by counts and clicks; initialize assigns a fresh list of
     * its own.
     */
    public void setWebImageList(List<MediaItem> imageList) {
        this.imageItems = imageList;
    }

    /**
     * A null imageUrl keeps the previous currentUrl, while sourceUrl is always replaced, even with
     * null; loadImageList reads both during initialize.
     */
    public void setUrl(String sourceUrl_, String imageUrl) {
        if (imageUrl != null) {
            currentUrl = imageUrl;
        }
        this.sourceUrl = sourceUrl_;
    }

    /**
     * Persists the new visibility so the next initialize opens with the same bar state.
     */
    private void toggleBottomMenu() {
        if (bottomMenu.getVisibility() != View.VISIBLE) {
            bottomMenu.setVisibility(View.VISIBLE);
            PrefSettingsModel.getInstance().saveGalleryModeBarShow(true);
        } else {
            bottomMenu.setVisibility(View.INVISIBLE);
            PrefSettingsModel.getInstance().saveGalleryModeBarShow(false);
        }
    }

    /**
     * Refreshes colours and the index text after any selection change.
     */
    private void refreshSelectionUi() {
        updateBottomMenuColors();
        StringBuilder sb = new StringBuilder();
        sb.append(selectedItems.size()).append("/").append(imageItems.size());
        pagerIndex.setText(sb.toString());

        // With an empty list only the plain 0/0 text is set. When all items are selected the count
        // is shown alone in blue with the total in listSize, so 5 of 5 gives 5 and /5; otherwise
        // both share pagerIndex, as in 2/5, and listSize is emptied. The icon text set here later
        // decides whether the thumb button selects or clears all.
        if (imageItems.size() != 0) {
            if (selectedItems.size() == imageItems.size()) {
                thumbModeIcon
                        .setText(R.string.iconfont_gallery_unselect_all);

                int color = context.getResources().getColor(
                        R.color.gallery_blue);
                pagerIndex.setTextColor(color);
                pagerIndex.setText(selectedItems.size() + "");

                listSize.setText("/" + imageItems.size());
            } else {
                thumbModeIcon
                        .setText(R.string.iconfont_gallery_select_all);
                int color = context.getResources().getColor(
                        R.color.gallery_toolbar);
                pagerIndex.setTextColor(color);
                pagerIndex.setText(selectedItems.size() + "/"
                        + imageItems.size());
                listSize.setText("");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Syncs currentUrl with the visible page before any action, skipping it when the pager
        // index is past the end of the list.
        if (imageItems != null && viewPager != null) {
            int index = viewPager.getCurrentItem();
            if (imageItems.size() > index) {
                currentUrl = imageItems.get(index).getUri();
            }
        }

        switch (v.getId()) {
            case R.id.gallery_back_icon: {
                onBackPressed();
                // Reported after closing, so the type is 0 when the gallery closed and the grid
                // type when back only dropped the selection.
                GalleryModeStats.reportGalleryMode(
                        REPORT_THUMB_TOONE,
                        imageItems.size(),
                        getTypeForInfoc(),
                        0);
                break;
            }
            case R.id.gallery_download_icon: {
                // Starts at 1, so the report counts one download even when neither branch ran.
                int downloadCount = 1;
                // The single image goes to the main controller together with the downloading flag
                // and a count of 1.
                if (viewMode == SINGLE) {
                    PrefSettingsModel.getInstance().setGalleryDownloading(true);
                    PrefSettingsModel.getInstance().setGalleryDownloadCount(1);
                    BrowserActivity.getInstance().getMainController()
                            .dispatchCommand(14, currentUrl);
                } else if (viewMode == MULTIPLE && selectedItems.size() > 0) {
                    downloadCount = selectedItems.size();
                    PrefSettingsModel.getInstance().setGalleryDownloadCount(downloadCount);
                    Iterator iter = selectedItems.iterator();
                    while (iter.hasNext()) {
                        PrefSettingsModel.getInstance().setGalleryDownloading(true);
                        String curKey = ((MediaItem) iter.next()).getUri();
                        // A URL already known to DownloadUtils is reused for this page; otherwise
                        // a new request starts with the page and image URLs recorded for it, or
                        // nulls when none are recorded.
                        if (DownloadUtils.exists(curKey)) {
                            DownloadUtils.reuse(curKey, sourceUrl);
                        } else {
                            RemoteImageInfo entry = RemoteImageManager.getInstance()
                                    .getEntry(sourceUrl, curKey);
                            String pageUrl_ = (entry != null) ? entry.getPageUrl() : null;
                            String imageUrl_ = (entry != null) ? entry.getImageUrl() : null;
                            new DownloadTaskStarter(context, null, curKey, pageUrl_, imageUrl_,
                                    0L, sourceUrl, false, 0, null)
                                                .startRequest(curKey, sourceUrl);
                        }
                    }
                    // After queuing, the selection is dropped and the grid leaves checkbox mode.
                    clearSelection();
                    refreshSelectionUi();
                }
                GalleryModeStats.reportGalleryMode(
                        REPORT_THUMB_TODOWNLOAD,
                        imageItems.size(),
                        getTypeForInfoc(),
                        downloadCount);
                break;
            }
            case R.id.gallery_share_icon: {
                if (viewMode == MULTIPLE && selectedItems.size() > 0) {
                } else if (viewMode == SINGLE) {
                    BrowserActivity
                            .getInstance()
                            .getMainController()
                            .dispatchCommand(18,
                                    currentUrl);
                }
                // Reported with a count of 1 in every mode.
                GalleryModeStats.reportGalleryMode(
                        REPORT_THUMB_TOSHARE,
                        imageItems.size(),
                        getTypeForInfoc(),
                        1);
                break;
            }
            case R.id.gallery_thumb_mode_icon: {
                if (viewMode == SINGLE) {
                    // Opening the grid from a single image needs at least two images.
                    if (imageItems.size() > 1) {
                        fromSingleMode = true;
                        showMultiSelectMode();
                    }
                } else {
                    viewMode = MULTIPLE;
                    int reportAction;
                    // The icon's own text holds the toggle state: the select-all glyph selects
                    // everything, anything else clears, and refreshSelectionUi then swaps the
                    // glyph.
                    if (thumbModeIcon.getText().toString()
                            .equals(getResources().getText(
                                    R.string.iconfont_gallery_select_all))) {
                        selectedItems.clear();
                        selectedItems.addAll(imageItems);
                        reportAction = REPORT_THUMB_SELECT_ALL;
                    } else {
                        selectedItems.clear();
                        reportAction = REPORT_THUMB_UNSELECT_ALL;
                    }
                    if (gridView.getAdapter() != null) {
                        ((BaseAdapter) gridView.getAdapter())
                                .notifyDataSetChanged();
                    }
                    refreshSelectionUi();
                    GalleryModeStats.reportGalleryMode(
                            reportAction,
                            imageItems.size(),
                            getTypeForInfoc(),
                            0);
                }
                break;
            }
            case R.id.gallery_one_mode_intro: {
                oneModeIntro.setVisibility(View.GONE);
                break;
            }
            case R.id.gallery_multi_mode_intro: {
                multiModeIntro.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Maps the mode to the stats type; a closed gallery in mode 0 gives 0.
     */
    public int getTypeForInfoc() {
        switch (viewMode) {
            case SINGLE:
                return REPORT_TYPE_ONE;
            case MULTIPLE_SELECTED:
            case MULTIPLE:
                return REPORT_TYPE_THUMB;
        }
        return 0;
    }

    /**
     * Rebuilds imageItems in URL order from the list registered for sourceUrl and records where
     * currentUrl falls, so URLs a, b, c with currentUrl b give currentPosition 1. If several URLs
     * equal currentUrl, the last one wins.
     */
    private void loadImageList() {
        currentPosition = -1;
        imageItems.clear();
        imageUrls.clear();
        imageUrls = RemoteImageManager.getInstance().getUrls(sourceUrl);
        if (imageUrls.size() > 0) {
            int i = 0;
            Iterator iter = imageUrls.iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                addItem(key);
                if (key.equals(currentUrl)) {
                    currentPosition = i;
                }
                i++;
            }
        }

        // In SINGLE with currentUrl absent, the gallery shows only that one image at position 0;
        // in other modes currentPosition stays -1.
        if (currentPosition == -1 && viewMode == 1) {
            imageItems.clear();
            currentPosition = 0;
            addItem(currentUrl);
        }

        // Adapters left from an earlier initialize are notified here; on the first call none exist
        // yet.
        if (viewPager != null && viewPager.getAdapter() != null) {
            viewPager.getAdapter().notifyDataSetChanged();
        }
        if (gridView != null && gridView.getAdapter() != null) {
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Recycles only tracked bitmaps that are still reachable, not already recycled and not shown in
     * a grid cell.
     */
    private void recycleBitmaps() {
        // The loader's memory cache is cleared as well.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }
        if (bitmapRefs != null) {
            // The list is not pruned, so cleared references stay and are skipped by the null
            // check.
            for (WeakReference<Bitmap> bitmapRef : bitmapRefs) {
                Bitmap bitmap = bitmapRef.get();
                if (bitmap != null && !bitmap.isRecycled() && !isShownInGrid(bitmap)) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Checks only cells currently attached to the grid, comparing bitmap identity against both
     * image views of each cell.
     */
    private boolean isShownInGrid(Bitmap bmp) {
        if (gridView == null) {
            return false;
        }
        for (int i = 0; i < gridView.getChildCount(); i++) {
            Object tag = gridView.getChildAt(i).getTag();
            if (tag instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) tag;
                Drawable d1 = holder.image.getDrawable();
                Drawable d2 = holder.smallImage.getDrawable();
                if ((d1 instanceof BitmapDrawable && ((BitmapDrawable) d1).getBitmap() == bmp)
                        || (d2 instanceof BitmapDrawable
                        && ((BitmapDrawable) d2).getBitmap() == bmp)) {
                    return true;
                }
            }
        }
        return false;
    }
}
