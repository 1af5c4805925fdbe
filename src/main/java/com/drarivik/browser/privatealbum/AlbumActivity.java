/*
 * Shows a private album of images or videos, chosen by the static mediaType (2 means videos,
 * anything else images), and also opens a single image, video or other file passed in the
 * launching intent. onCreate parses the intent into a mode, then initViews inflates the layout and
 * wires the title bar, pager, floating menu and bottom menu, and startLoading refreshes
 * AlbumManager on a worker thread before filling the grid or list on the UI thread. The shared
 * lists allItems and selectedItems are handed to every adapter by reference and refilled in place,
 * while viewMode switches the screen between album, full-screen pager and multi-select. onResume
 * runs a password check when app lock is on, hiding the window until the password activity
 * returns. Deletes, renames and reloads run on background threads and post their UI updates back
 * with runOnUiThread.
 */
package com.drarivik.browser.privatealbum;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.DeviceID;
import com.armorfly.premium.R;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.gallery.GalleryViewPager;
import com.drarivik.browser.LockController;
import com.drarivik.download_refactor.DownloadActivityLauncher;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.password.AppLockChangePasswordActivity;
import com.drarivik.browser.password.AppLockCheckPasswordHostActivity;
import com.drarivik.browser.privatealbum.provider.PrivateAlbumContract;
import com.drarivik.browser.privatealbum.utils.ActivityStack;
import com.drarivik.browser.privatealbum.utils.AlbumManager;
import com.drarivik.browser.privatealbum.utils.FileTypes;
import com.drarivik.browser.privatealbum.utils.ImageUtils;
import com.drarivik.browser.privatealbum.utils.MediaItem;
import com.drarivik.browser.privatealbum.utils.StringUtils;
import com.drarivik.browser.privatealbum.widget.AutoLoadRecyclerView;
import com.drarivik.browser.privatealbum.widget.MatrixImageView;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.DownloadActions;
import com.drarivik.browser.stats.FileManagerStats;
import com.drarivik.browser.ui.TypefacedTextView;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.ui.smart.widget.SmartPopupWindow;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.view.LockProtectionController;
import com.drarivik.browser.view.LockProtectionDialog;
import com.drarivik.browser.view.LockTitleIcon;
import com.drarivik.download_refactor.DownloadContext;
import com.drarivik.download_refactor.db.DownloadProvider;
import com.drarivik.download_refactor.dialog.BaseDownloadDialog;
import com.drarivik.toolkit.ToolkitActivity;
import com.drarivik.toolkit.filesmanager.rxbus.RxBus;
import com.drarivik.toolkit.filesmanager.rxbus.event.Event;
import com.bumptech.glide.Glide;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class AlbumActivity extends Activity {
    private static final String TAG = "AlbumActivity";
    /**
     * Static, so the value set by setMediaType stays for every later instance in the process;
     * initViews, startLoading and the adapters read it to pick the video list (2) or the image
     * grid (any other value).
     */
    private static int mediaType = 0;
    private View backgroundView;
    private View titleBar;
    private TextView titleText;
    private TextView selectedCountText;
    private TextView selectAllButton;
    private TextView editDoneButton;
    private TextView editButton;
    private TextView moreIconButton;
    private View pagerBackButton;
    private View pagerMoreButton;
    private TextView pagerShareButton;
    private TextView pagerDeleteButton;
    private TextView pagerIndexText;
    private TextView pagerUploadButton;
    private View backButton;
    private GridView gridView;
    private AutoLoadRecyclerView videoList;
    private PrivateVideoAdapter videoAdapter;
    private TextView subfolderSummaryText;
    private TextView albumSummaryText;
    private View gridDivider;
    private GridView folderGridView;
    private GalleryViewPager pager;
    private View pagerContainer;
    private RelativeLayout pagerTitleBar;
    private LinearLayout pagerBottomMenu;
    private LinearLayout gridContainer;
    private RelativeLayout defaultImageView;
    private RelativeLayout defaultVideoView;
    private View loadingLayout;
    private FloatingActionsMenu actionMenu;
    private View shadowContainer;
    private View bottomMenu;
    private TextView deleteButton;
    private View confirmMenu;
    private View headerMask;
    private TextView hintText;
    private TextView confirmTitleText;
    private TextView confirmButton;
    private TextView keepButton;
    private TextView feedbackButton;
    private TextView popupViewWithButton;
    private TextView popupRenameButton;
    private LinearLayout popupMenu;
    /**
     * Every item shown; the grid, pager and video adapters all receive this same list object, so
     * it is cleared and refilled in place rather than replaced, otherwise the adapters would keep
     * showing the old list.
     */
    private List<MediaItem> allItems;
    /**
     * Items checked in selection mode; lookups use contains and remove, so they depend on
     * MediaItem equality rather than on identity.
     */
    private List<MediaItem> selectedItems;
    private List<String> folderNames;
    /**
     * Filled by refreshFolderNames with the camera folder label mapped to 1 and each folder mapped
     * to 2; LinkedHashMap keeps the camera label first.
     */
    private Map<String, Integer> albumMap;
    /**
     * Time of the previous shouldCheckLock call, or of the last successful unlock; a further check
     * within 200 ms of it is not treated as needing a password.
     */
    private long lastClickTime = 0;
    /**
     * Set together with lockRequestCode by requireLockCheck; verifyLock prompts only while this is
     * true, and onActivityResult accepts a password result only while it is true.
     */
    private boolean lockCheckPending;
    private int lockRequestCode;
    private LockController lockController;
    private BroadcastReceiver finishReceiver;
    /**
     * Finishes every activity held by ActivityStack when the screen turns off; registered in
     * startLoading and unregistered in onDestroy.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityStack.getInstance().finishAll();
        }
    };
    /**
     * Watches the external image store and, on any change, marks AlbumManager as loaded; created
     * once per instance and unregistered in onDestroy.
     */
    private ContentObserver mediaObserver;
    private static final byte MODE_ALBUM = 1;
    private static final byte MODE_PAGER = 2;
    private static final byte MODE_SELECTION = 3;
    /**
     * Starts as album mode; openPager, exitPager, enterSelectMode and exitSelectMode are what move
     * it between the three byte constants above.
     */
    private int viewMode = MODE_ALBUM;
    private boolean destroyed = false;
    /**
     * Set when the configuration changes while the pager is open; the next back press then
     * rebuilds the whole layout instead of running the exit animation.
     */
    private boolean rebuildOnBack = false;
    private boolean singleImageMode;
    private MediaItem singleImageItem;
    private boolean singleVideoMode;
    private boolean single3rdMode;
    private String singleVideoPath = "";
    private File single3rdFile = null;
    /**
     * When true, checkLockIfRequired goes through verifyLock instead of passing straight away;
     * verifyLock clears it on every call, so it affects only the first check.
     */
    private boolean openFromNotify = false;
    private boolean openFromToast = false;
    private LockProtectionController lockProtectionController;
    private boolean uploadMode;
    /**
     * Turned off for the single-video and single-file modes, which skip initViews and so leave the
     * album views unset.
     */
    private boolean showGallery = true;
    /**
     * Launch source from the intent; when it is 1, verifyLock asks for the password only once the
     * activity has been paused at least once.
     */
    private int fromSource = -1;
    private boolean paused = false;
    protected Context context;
    /**
     * Weak references to bitmaps that recycleBitmaps recycles when the last AlbumActivity is
     * destroyed.
     */
    private List<WeakReference<Bitmap>> bitmapRefs;
    private SmartPopupWindow itemPopup;
    /**
     * Model name prefixes that needsMediaCleanup compares with String.startsWith, which is
     * case-sensitive.
     */
    private final String[] blockedModels = new String[]{
            "LG", "Micromax"
    };

    /**
     * Returns true for every model when the device ID equals the fixed string tested below;
     * otherwise it returns true only when the model begins with one of the blockedModels prefixes,
     * so a model starting with the first prefix gives true and one starting with neither gives
     * false. Decides whether the newest media store entry is deleted after a camera capture.
     */
    private boolean needsMediaCleanup(String model) {
        if (!DeviceID.DevicecID().equals("LAVA")) {
            for (int i = 0; i < blockedModels.length; i++) {
                String m = blockedModels[i];
                if (model.startsWith(m)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Acts only while the floating menu is visible: an expanded menu collapses and hides the
     * shadow, and a collapsed one expands unless toClose is set. Returns whether the menu was
     * expanded before the call. The edit button and, with app lock off, the lock title are shown
     * only while the menu is collapsed, even when toClose leaves a collapsed menu as it was.
     */
    private boolean toggleActionMenu(boolean toClose) {
        boolean opened = false;
        if (actionMenu != null && actionMenu.getVisibility() == View.VISIBLE) {
            opened = actionMenu.isExpanded();
            if (opened) {
                actionMenu.collapse();
                shadowContainer.setVisibility(View.INVISIBLE);
            } else if (!toClose) {
                actionMenu.expand();
                shadowContainer.setVisibility(View.VISIBLE);
            }
            editButton.setVisibility((actionMenu.isExpanded()) ? View.GONE : View.VISIBLE);
            if (!BrowserModeUtil.isAppLockEnabled()) {
                lockProtectionController.setTitleVisibility((!actionMenu.isExpanded()) ? View.VISIBLE : View.GONE);
            }
        }
        return opened;
    }

    /**
     * Returns required unchanged. When required is true and the activity was opened from a
     * notification, verifyLock decides whether to show the password screen or to run cb; otherwise
     * cb runs straight away. When required is false, cb does not run.
     */
    private boolean checkLockIfRequired(boolean required, final OnCheckResult cb) {
        if (required) {
            if (openFromNotify) {
                verifyLock(cb);
            } else {
                if (cb != null) {
                    cb.onCheckPassed();
                }
            }
        }
        return required;
    }

    public static int getMediaType() {
        return mediaType;
    }

    /**
     * The 400 ms delay lets the started activity come up before the menu collapses; the runnable
     * restores the same title-bar state as the collapse branch of toggleActionMenu.
     */
    private void closeActionMenuDelayed() {
        if (actionMenu != null) {
            actionMenu.postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionMenu.collapse();
                    shadowContainer.setVisibility(View.INVISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                    if (!BrowserModeUtil.isAppLockEnabled()) {
                        lockProtectionController.setTitleVisibility(View.VISIBLE);
                    }
                }
            }, 400);
        }
    }

    private void togglePopupMenu() {
        if (popupMenu.getVisibility() != View.VISIBLE) {
            popupMenu.setVisibility(View.VISIBLE);
        } else {
            popupMenu.setVisibility(View.GONE);
        }
    }

    /**
     * A single tap first dismisses an open popup menu; only when none is open does it show or hide
     * the pager title bar and bottom menu together.
     */
    private void toggleTitleBars() {
        if (popupMenu.getVisibility() == View.VISIBLE) {
            popupMenu.setVisibility(View.GONE);
        } else {
            if (pagerTitleBar.getVisibility() != View.VISIBLE) {
                pagerTitleBar.setVisibility(View.VISIBLE);
                pagerBottomMenu.setVisibility(View.VISIBLE);
            } else {
                pagerTitleBar.setVisibility(View.GONE);
                pagerBottomMenu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets up Universal Image Loader only if it is not yet initialised, because onDestroy destroys
     * the singleton and a later instance must set it up again. The memory cache is a quarter of
     * the maximum heap, for example 64 MB for a 256 MB heap, with a 100 MB disk cache and LIFO
     * order so the most recently requested images load first.
     */
    private void startLoading() {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration defaultConfig = new ImageLoaderConfiguration.Builder(this)
                    .threadPoolSize(5)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCacheSize((int) Runtime.getRuntime().maxMemory() / 4)
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCacheSize(100 * 1024 * 1024)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();
            ImageLoader.getInstance().init(defaultConfig);
        }

        // The null check keeps one observer per activity instance even though initViews, and so
        // this method, runs again after a configuration change.
        if (mediaObserver == null) {
            mediaObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    Log.d(TAG, "content observer onChange()");
                    if (AlbumManager.getInstance() != null) {
                        AlbumManager.getInstance().markLoaded();
                    }
                }
            };
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        }
        // Registered on each call; onDestroy unregisters it inside a try because unregistering a
        // receiver that is not registered throws.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);

        // AlbumManager.refresh runs off the UI thread; the spinner before it and the adapter setup
        // after it are posted to the UI thread. The spinner is skipped in the single-file modes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (!singleImageMode && !singleVideoMode && !single3rdMode) {
                                    loadingLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );

                AlbumManager.refresh(AlbumActivity.this, AlbumManager.TYPE_VIDEO);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);

                        // Builds the video list for media type 2 and the image grid for every
                        // other value, matching the views made visible in initViews.
                        if (mediaType == 2) {
                            initVideoList();
                        } else {
                            initImageGrid();
                        }
                        // The lock protection tip is refreshed only for a normal, non-empty album;
                        // single-image and upload launches skip it.
                        if (!singleImageMode && !uploadMode && allItems.size() > 0 && lockProtectionController != null) {
                            lockProtectionController.refreshTip();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Registers a download-complete callback that resets AlbumManager on a worker thread and then
     * reloads the list on the UI thread. In single-image mode allItems is not refilled, so it
     * keeps the one item initViews inserted. The adapter gets the shared lists and the current
     * mode, so it can draw checkboxes from selectedItems.
     */
    private void initVideoList() {
        ImageUtils.setDownloadCompleteCallback(new ImageUtils.DownloadCompleteCallback() {
            @Override
            public void onComplete() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AlbumManager.getInstance().reset();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadMedia();
                                updateEmptyViews();
                            }
                        });
                    }
                }).start();

            }
        });
        if (!singleImageMode) {
            allItems.clear();
            allItems.addAll(AlbumManager.getInstance().getCurrentItems());
        }

        if(videoAdapter!=null){
            videoAdapter.setData(selectedItems,allItems,viewMode);
            // A tap opens the item popup anchored on the name view, except in selection mode; a
            // long press goes through handleItemClick, which toggles the checkbox in selection
            // mode and otherwise opens the video.
            videoAdapter.setOnItemClickListener(new PrivateVideoAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position, MediaItem mediaItem) {
                    if (viewMode != MODE_SELECTION) {
                        showItemPopup(view.findViewById(R.id.private_video_name), position);
                    }
                }

                @Override
                public void onItemLongClick(View view, int position,  MediaItem mediaItem) {
                    handleItemClick(view, position);
                }
            });

        }

        // Reports the number of items loaded to the file manager stats.
        FileManagerStats.reportFileManagerCount((byte) 1, allItems.size());
        initFolderGrid();
    }

    /**
     * Same download callback as initVideoList. A new adapter is built on each call but always over
     * the shared allItems. A long press clears the selection before entering selection mode, so
     * earlier choices never carry over.
     */
    private void initImageGrid() {
        ImageUtils.setDownloadCompleteCallback(new ImageUtils.DownloadCompleteCallback() {
            @Override
            public void onComplete() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AlbumManager.getInstance().reset();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadMedia();
                                updateEmptyViews();
                            }
                        });
                    }
                }).start();

            }
        });
        if (!singleImageMode) {
            allItems.clear();
            allItems.addAll(AlbumManager.getInstance().getCurrentItems());
        }
        GridViewAdapter adapter = new GridViewAdapter(allItems);
        gridView.setAdapter(adapter);
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedItems.clear();
                enterSelectMode();

                return true;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick(view, position);
            }
        });
        // Image counts are reported only for media type 1, while initVideoList reports video
        // counts.
        if (mediaType == 1) {
            FileManagerStats.reportFileManagerCount((byte) 1, allItems.size());
        }
        initFolderGrid();
    }

    /**
     * Rebuilds the folder list before updating the empty placeholders; the summaries and folder
     * grid appear only when at least one folder exists.
     */
    private void initFolderGrid() {
        refreshFolderNames();
        updateEmptyViews();
        FolderGridViewAdapter folderAdapter = new FolderGridViewAdapter(folderNames);
        folderGridView.setAdapter(folderAdapter);
        folderGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        if (folderNames.size() > 0) {
            showSummaries();
        }
    }

    /**
     * In selection mode the checkbox view is looked up because its tag holds the MediaItem that
     * toggleSelection reads. Outside it, a video either returns a result in upload mode or opens
     * in an external app with action 1, and an image opens the pager at the tapped position.
     */
    private void handleItemClick(View view, int position) {
        boolean isVideo = getMediaType() == 2;
        if (viewMode == MODE_SELECTION) {
            View checkBox = null;
            if (isVideo) {
                checkBox = view.findViewById(R.id.private_video_checkbox);
            } else {
                checkBox = view.findViewById(R.id.album_checkbox);
            }
            toggleSelection(checkBox);
            updateSelectionUi();
        } else {
            if (isVideo) {
                if (uploadMode) {
                    returnSelectedImage();
                } else {
                    openItemWith(position, 1);
                }
            } else {
                openPager(position);
            }
        }
    }

    private void returnSelectedImage() {
        Intent intent = new Intent();
        Uri mediaUri = Uri.parse(allItems.get(pager.getCurrentItem()).getUri());
        String thumbUrl = ImageUtils.getDataPath(this, mediaUri);
        intent.setData(Uri.parse("file://" + thumbUrl));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Videos are counted from allItems, while images use gridView.getCount, which reads the same
     * list through the grid adapter; the placeholder for the current media type shows when the
     * count is zero, and the other is hidden.
     */
    private void updateEmptyViews() {
        boolean isVideo = getMediaType() == 2;
        updateEditButtonState(isVideo);
        if (isVideo) {
            defaultVideoView.setVisibility((allItems.size() == 0) ? View.VISIBLE : View.GONE);
            defaultImageView.setVisibility(View.GONE);
        } else {
            defaultImageView.setVisibility((gridView.getCount() == 0) ? View.VISIBLE : View.GONE);
            defaultVideoView.setVisibility(View.GONE);
        }
    }

    /**
     * An empty album greys out the edit button and makes it unclickable, so selection mode cannot
     * open with nothing to select.
     */
    private void updateEditButtonState(boolean isVideo) {
        if (isVideo) {
            editButton.setTextColor(getResources().getColor(allItems.size() == 0 ?
                    R.color.private_album_icon_unusable_color : R.color.private_album_icon_color));
            editButton.setClickable(allItems.size() != 0);
        } else {
            editButton.setTextColor(getResources().getColor(gridView.getCount() == 0 ?
                    R.color.private_album_icon_unusable_color : R.color.private_album_icon_color));
            editButton.setClickable(gridView.getCount() != 0);
        }
    }

    /**
     * The camera label is put first with value 1, then each folder with value 2. If a folder name
     * equals the camera label, its value becomes 2, and it keeps first place because re-putting a
     * key does not move it in a LinkedHashMap.
     */
    private void refreshFolderNames() {
        folderNames.clear();
        folderNames.addAll(AlbumManager.getInstance().getFolderNames());
        albumMap.clear();
        albumMap.put(getResources().getText(R.string.camera_folder).toString(), 1);
        for (String folder : folderNames) {
            albumMap.put(folder, Integer.valueOf(2));
        }
    }

    /**
     * Copies the current items from AlbumManager into the shared list, then notifies whichever
     * adapter exists for the media type and the pager adapter as well, so an open pager also drops
     * deleted items. The folder adapter is notified only when folders exist; otherwise the
     * summaries are hidden.
     */
    private void reloadMedia() {
        allItems.clear();
        allItems.addAll(AlbumManager.getInstance().getCurrentItems());
        for (int i = 0; i < allItems.size(); i++) {
            MediaItem entry = allItems.get(i);
        }
        refreshFolderNames();


        if (mediaType == 2) {
            if (videoList.getAdapter() != null) {
                ((PrivateVideoAdapter) videoList.getAdapter()).setData(selectedItems,allItems,viewMode);
            }
        } else {
            if (gridView.getAdapter() != null) {
                ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
            }
        }

        if (pager != null && pager.getAdapter() != null) {
            pager.getAdapter().notifyDataSetChanged();
        }
        if (folderGridView.getAdapter() != null) {
            if (folderNames.size() > 0) {
                showSummaries();
                ((BaseAdapter) folderGridView.getAdapter()).notifyDataSetChanged();
            } else {
                hideSummaries();
            }
        }
    }

    /**
     * Each label is followed by its count in brackets, so three folders give the folder label
     * followed by "(3)"; the image count is taken from allItems.
     */
    private void showSummaries() {
        folderGridView.setVisibility(View.VISIBLE);
        subfolderSummaryText.setVisibility(View.VISIBLE);
        subfolderSummaryText.setText(getResources().getText(R.string.summary_folders) + "(" + folderNames.size() + ")");
        albumSummaryText.setVisibility(View.VISIBLE);
        albumSummaryText.setText(getResources().getText(R.string.summary_images) + "(" + allItems.size() + ")");
        gridDivider.setVisibility(View.VISIBLE);
    }

    private void hideSummaries() {
        folderGridView.setVisibility(View.GONE);
        subfolderSummaryText.setVisibility(View.GONE);
        albumSummaryText.setVisibility(View.GONE);
        gridDivider.setVisibility(View.GONE);
    }

    /**
     * The bottom menu is activated only when something is selected. When every item is selected
     * the button offers unselect, and that state is saved to preferences; an empty album instead
     * takes the label from the saved preference. The counter reads selected/total, for example
     * 2/10.
     */
    private void updateSelectionUi() {
        if (selectedItems.size() > 0) {
            bottomMenu.setActivated(true);
        } else {
            bottomMenu.setActivated(false);
        }
        if (allItems.size() != 0) {
            if (selectedItems.size() == (allItems.size())) {
                selectAllButton.setText(getResources().getText(R.string.unselect_all));
                PrefSettingsModel.getInstance().saveAlbumSelectAll(true);
            } else {
                selectAllButton.setText(getResources().getText(R.string.select_all));
                PrefSettingsModel.getInstance().saveAlbumSelectAll(false);
            }
        } else {
            selectAllButton.setText(PrefSettingsModel.getInstance().isAlbumSelectAll() ?
                    getResources().getText(R.string.unselect_all) :
                    getResources().getText(R.string.select_all));
        }
        if (mediaType == 2) {
            deleteButton.setText(String.format(getResources().getString(R.string.bottom_delete_item), selectedItems.size()));
        }
        selectedCountText.setText(selectedItems.size() + "/" + allItems.size());
    }

    /**
     * Hides the album views, blackens the background and gives the pager a new adapter over
     * allItems. The index text is one-based, so start 0 of 5 shows 1/5. The container scales from
     * 0.9 to 1.0 around its centre while fading in from 0.1 over 200 ms.
     */
    private void openPager(int start) {
        viewMode = MODE_PAGER;

        titleBar.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);
        gridContainer.setVisibility(View.GONE);
        hideSummaries();
        actionMenu.setVisibility(View.GONE);
        backgroundView.setBackgroundColor(getResources().getColor(android.R.color.black));
        pager.setAdapter(pager.new ImagePagerAdapter(allItems));
        pager.setCurrentItem(start);
        pagerContainer.setVisibility(View.VISIBLE);
        pagerIndexText.setText((start + 1) + "/" + allItems.size());
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scale = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f,
                pagerContainer.getWidth() / 2, pagerContainer.getHeight() / 2);
        scale.setDuration(200);
        set.addAnimation(scale);
        AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
        fadeIn.setDuration(200);
        set.addAnimation(fadeIn);
        pagerContainer.startAnimation(set);

        // Upload mode hides sharing, deleting and the index and shows only an upload button, which
        // returns the current image as the activity result.
        if (uploadMode) {
            pagerBottomMenu.setVisibility(View.GONE);
            pagerIndexText.setVisibility(View.GONE);
            pagerMoreButton.setVisibility(View.GONE);
            pagerUploadButton.setVisibility(View.VISIBLE);
            pagerUploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnSelectedImage();
                }
            });
        }
    }

    /**
     * Reverses openPager: it restores the album background and views, shows the summaries only
     * when folders exist, and plays a 200 ms shrink and fade-out on the pager container.
     */
    private void exitPager() {
        viewMode = MODE_ALBUM;
        backgroundView.setBackgroundColor(getResources().getColor(R.color.private_album_bg));
        pagerContainer.setVisibility(View.GONE);
        gridContainer.setVisibility(View.VISIBLE);
        titleBar.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.VISIBLE);
        if (folderNames.size() > 0) {
            showSummaries();
        }
        actionMenu.setVisibility(View.VISIBLE);

        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scale = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
                pagerContainer.getWidth() / 2, pagerContainer.getHeight() / 2);
        scale.setDuration(200);
        set.addAnimation(scale);
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(200);
        set.addAnimation(fadeOut);
        pagerContainer.startAnimation(set);
    }

    /**
     * The adapter is refreshed first so that checkboxes appear, since the grid adapter shows them
     * only in selection mode. Album chrome is hidden and the select-all, done and bottom menus are
     * shown. Callers clear selectedItems before calling, and for videos the delete label starts at
     * a count of 0.
     */
    private void enterSelectMode() {
        viewMode = MODE_SELECTION;
        if (mediaType == 2) {
            if (videoList.getAdapter() != null) {
                ((PrivateVideoAdapter) videoList.getAdapter()).setData(selectedItems,allItems,viewMode);
            }
        } else {
            if (gridView.getAdapter() != null) {
                ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
            }
        }
        hideSummaries();
        backButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        moreIconButton.setVisibility(View.GONE);
        lockProtectionController.setTitleVisibility(View.GONE);
        actionMenu.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.VISIBLE);
        editDoneButton.setVisibility(View.VISIBLE);
        bottomMenu.setVisibility(View.VISIBLE);
        if (mediaType == 2) {
            deleteButton.setText(String.format(getResources().getString(R.string.bottom_delete_item), 0));
        }
        updateSelectionUi();

        if (lockProtectionController != null) {
            lockProtectionController.hideTip();
        }
    }

    /**
     * selectedItems is left as it is; the edit button and the long press clear it before selection
     * mode opens again. The delete confirmation menu and header mask are also hidden here.
     */
    private void exitSelectMode() {
        viewMode = MODE_ALBUM;
        if (mediaType == 2) {
            if (videoList.getAdapter() != null) {
                ((PrivateVideoAdapter) videoList.getAdapter()).setData(selectedItems,allItems,viewMode);
            }
        } else {
            if (gridView.getAdapter() != null) {
                ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
            }
        }
        if (folderNames.size() > 0) {
            showSummaries();
        }
        backButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.VISIBLE);
        if (!BrowserModeUtil.isAppLockEnabled()) {
            lockProtectionController.setTitleVisibility(View.VISIBLE);
        }
        actionMenu.setVisibility(View.VISIBLE);
        selectedCountText.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
        editDoneButton.setVisibility(View.GONE);
        bottomMenu.setVisibility(View.GONE);
        confirmMenu.setVisibility(View.GONE);
        headerMask.setVisibility(View.GONE);
    }

    /**
     * Adds FLAG_KEEP_SCREEN_ON to the existing window flags, keeping every other window flag.
     * Alpha 0 hides the album behind the password screen; 1 shows it again.
     */
    private void setWindowAlpha(float value) {
        // getAttributes returns the window's current parameters; they take effect only when passed
        // back through setAttributes.
        Window ww = AlbumActivity.this.getWindow();
        WindowManager.LayoutParams wlp = ww.getAttributes();
        wlp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        wlp.alpha = value;
        ww.setAttributes(wlp);
    }

    /**
     * Must be called before the activity is created, because initViews reads the value to choose
     * the list or grid.
     */
    public static void setMediaType(int type) {
        mediaType = type;
    }

    public boolean isActivityDestroyed() {
        return destroyed;
    }

    /**
     * Formats a millisecond count as the time of day it would be at that offset from the epoch in
     * a fixed named time zone; with a zero offset at the epoch, 65000 ms gives 00:01:05.
     */
    private String formatDuration(int duration) {
        Date date = new Date(duration);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Africa/Casablanca"));
        return sdf.format(date);
    }

    /**
     * Clears the image loader memory cache, recycles every referenced bitmap that is still alive
     * and not yet recycled, then empties the list; onDestroy calls it only when no other
     * AlbumActivity remains in the stack.
     */
    private void recycleBitmaps() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }

        if (bitmapRefs != null) {
            for (WeakReference<Bitmap> bitmapRef : bitmapRefs) {
                Bitmap bitmap = bitmapRef.get();
                if ((bitmap != null) && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            bitmapRefs.clear();
        }
    }

    /**
     * The request code is used both to start the password screen and to match its result in
     * onActivityResult.
     */
    public void requireLockCheck(int requestCode) {
        lockCheckPending = true;
        lockRequestCode = requestCode;
    }

    /**
     * Updates lastClickTime on every call, even when it returns false. It returns true only when
     * more than 200 ms passed since the previous value and the lock controller reports locked; a
     * previous value of 1000 ms and a current time of 1150 ms give 150, so no check. A null
     * controller returns false.
     */
    boolean shouldCheckLock() {
        long previousClickTime = lastClickTime;
        lastClickTime = System.currentTimeMillis();
        return (lastClickTime - previousClickTime > 200) && lockController != null
                && lockController.isLocked();
    }

    /**
     * Asks for the password only if a check is pending, app lock is on, shouldCheckLock passes,
     * and either the launch source is not 1 or the activity has been paused. The window is made
     * transparent before the password screen starts, so album content is not visible behind it. cb
     * is not kept when the screen is shown: once it returns, onResume runs again and, because
     * openFromNotify is now false, checkLockIfRequired runs cb directly.
     */
    private boolean verifyLock(final OnCheckResult cb) {
        boolean verify = lockCheckPending
                && BrowserModeUtil.isAppLockEnabled()
                && shouldCheckLock()
                && (fromSource != 1 || paused);
        if (verify) {
            setWindowAlpha(0.0f);
            Intent intent = new Intent(this, AppLockCheckPasswordHostActivity.class);
            startActivityForResult(intent, lockRequestCode);
        } else {
            if (cb != null) {
                cb.onCheckPassed();
            }
        }
        openFromNotify = false;
        return verify;
    }

    /**
     * Codes 1 and 2 are checked before lockRequestCode, so the lock code must differ from them;
     * onCreate sets it to 25.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the folder import screen: 1 means items were moved in and the list must
        // reload, 2 means nothing changed.
        if (requestCode == 1) {
            switch (resultCode) {
                case 2:
                    Log.d(TAG, "onActivityResult() RESULT_CODE_NO_CHANGE");
                    break;
                case 1:
                    Log.d(TAG, "onActivityResult() RESULT_CODE_MOVE");
                    reloadMedia();
                    break;
            }
        } else if (requestCode == 2) {
            String fullName = AlbumManager.getInstance().getLastPhotoPath();
            if (StringUtils.isBlank(fullName)) {
                Log.d(TAG, "no picture taken");
            } else {
                File file = new File(fullName);
                // The picture is added to the media store and to AlbumManager only if the camera
                // actually wrote the file.
                if (file.exists()) {
                    Log.d(TAG, "onActivityResult() taken picture " + fullName);
                    ImageUtils.insertImage(this, fullName);
                    MediaItem item = ImageUtils.getMediaInfo(this, fullName);
                    if (item != null) {
                        AlbumManager.getInstance().addItem(item);
                        reloadMedia();
                    }
                }
                // Runs whether or not the file exists; on devices matched by needsMediaCleanup the
                // newest media store entry is removed, and only when it has a positive ID.
                int id = ImageUtils.findRecentMediaId(this);
                String modelName = DeviceID.DevicecID();
                if (needsMediaCleanup(modelName) && id > 0) {
                    Log.d(TAG, "model " + modelName + ": delete " + id + " from media provider");
                    ImageUtils.deleteMediaById(this, id, false);
                }
            }
        } else if (requestCode == lockRequestCode) {
            // On success the window is made visible again, the controller is unlocked and
            // lastClickTime is stamped, so the next onResume within 200 ms does not ask again. Any
            // other result finishes the activity, keeping the album hidden.
            if (lockCheckPending && resultCode == RESULT_OK) {
                setWindowAlpha(1.0f);
                if (lockController != null) {
                    lockController.unlockIfAllowed(true);
                }
                lastClickTime = System.currentTimeMillis();
            } else {
                finish();
            }
        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            setWindowAlpha(1.0f);
            lockProtectionController.hideAll();
            if (lockController != null) {
                lockController.unlockIfAllowed(true);
            }
            lastClickTime = System.currentTimeMillis();
        }
    }

    /**
     * Back is handled in layers: single-file modes finish with a slide animation; the pager closes
     * the delete confirmation, then the popup, then either rebuilds the layout after a rotation or
     * animates back to the album; selection mode exits; the album collapses an expanded floating
     * menu before leaving.
     */
    @Override
    public void onBackPressed() {
        if (singleImageMode || singleVideoMode || single3rdMode) {
            finish();
            overridePendingTransition(R.anim.kui_activity_left_in, R.anim.kui_activity_right_out);
        } else if (viewMode == MODE_PAGER) {
            if (confirmMenu.getVisibility() == View.VISIBLE) {
                confirmMenu.setVisibility(View.GONE);
                headerMask.setVisibility(View.GONE);
            } else if (popupMenu.getVisibility() == View.VISIBLE) {
                popupMenu.setVisibility(View.GONE);
            } else {
                // After a rotation in pager mode the layout was not re-inflated, so the album is
                // rebuilt here through initViews instead of running exitPager.
                if (rebuildOnBack) {
                    viewMode = MODE_ALBUM;
                    initViews();
                    rebuildOnBack = false;
                    return;
                }
                exitPager();
                reloadMedia();
            }
        } else if (viewMode == MODE_SELECTION) {
            exitSelectMode();
        } else {
            if (actionMenu.isExpanded()) {
                toggleActionMenu(true);
            } else {
                super.onBackPressed();
                overridePendingTransition(R.anim.kui_activity_left_in, R.anim.kui_activity_right_out);
            }
        }
    }

    /**
     * Runs only when the album UI exists. Selection mode rebuilds the layout and re-enters
     * selection with the selectedItems that initViews does not clear. Pager mode reopens at the
     * same page and defers the rebuild to the next back press. A single image reopens the pager,
     * and the plain album is rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (showGallery) {
            if ((itemPopup != null) && itemPopup.isShowing()) {
                itemPopup.dismiss();
            }
            if (viewMode == MODE_SELECTION) {
                initViews();
                enterSelectMode();
                updateSelectionUi();
            } else if (viewMode == MODE_PAGER) {
                rebuildOnBack = true;
                openPager(pager.getCurrentItem());
            } else {
                if (singleImageMode) {
                    openPager(pager.getCurrentItem());
                } else {
                    initViews();
                }
            }
            if (lockProtectionController != null) {
                lockProtectionController.hideTip();
            }
        }
    }

    /**
     * setContentView inflates a new view tree, so every view field is fetched again and the init
     * methods must run after it. The shared lists are emptied except selectedItems; in
     * single-image mode the one item is inserted before loading, and the grid and list setup then
     * leave it as the only item.
     */
    private void initViews() {
        setContentView(R.layout.activity_album);
        backgroundView = findViewById(R.id.view_background);
        gridView = (GridView) findViewById(R.id.album_gridview);
        gridView.setSelector(new ColorDrawable(0));
        videoList = (AutoLoadRecyclerView) findViewById(R.id.private_video_list);
        // Uses the context field, which onCreate sets before calling this method.
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        videoList.setLayoutManager(manager);

        // Only the video mode creates a PrivateVideoAdapter, so code that casts the list adapter
        // first checks that it is not null.
        if (mediaType == 2) {
            gridView.setVisibility(View.GONE);
            videoList.setVisibility(View.VISIBLE);
            videoAdapter = new PrivateVideoAdapter(this);
            videoList.setAdapter(videoAdapter);
        } else {
            gridView.setVisibility(View.VISIBLE);
            videoList.setVisibility(View.GONE);
        }
        folderGridView = (GridView) findViewById(R.id.album_subfolder_gridview);
        subfolderSummaryText = (TextView) findViewById(R.id.album_subfolder_summary);
        albumSummaryText = (TextView) findViewById(R.id.album_summary);
        gridDivider = findViewById(R.id.album_gridview_divider);
        loadingLayout = findViewById(R.id.load_progress_layout);
        allItems.clear();
        folderNames.clear();
        albumMap.clear();
        bitmapRefs.clear();
        String key;
        LockProtectionDialog lockProtectionDialog = (LockProtectionDialog) findViewById(R.id.lock_protection);
        LockTitleIcon lockTitleIcon = (LockTitleIcon) findViewById(R.id.album_lock);
        // The lock wizard has a separate shown flag for pictures (type 1) and for every other
        // type.
        if (mediaType == 1) {
            key = "picture_lock_wizard_showed";
        } else {
            key = "video_lock_wizard_showed";
        }
        // Created before initTitleBar, which may call hideAll on it. Its action opens the
        // change-password screen with request code 4, and only while app lock is off.
        lockProtectionController = new LockProtectionController(key, lockTitleIcon, lockProtectionDialog, new LockProtectionController.OnClickListener() {
            @Override
            public void onAction() {
                if (!BrowserModeUtil.isAppLockEnabled()) {
                    Intent changeLockScreenPasswordIntent = new Intent(AlbumActivity.this, AppLockChangePasswordActivity.class);
                    AlbumActivity.this.startActivityForResult(changeLockScreenPasswordIntent, 4);
                }
            }
        });
        if (singleImageMode) {
            allItems.add(0, singleImageItem);
        }
        startLoading();
        initTitleBar();
        initPagerViews();
        initActionMenu();
        initBottomMenu();

    }

    /**
     * Looks up the title bar views and wires select-all, done, edit and back. With app lock on,
     * the lock protection views are hidden.
     */
    private void initTitleBar() {
        titleBar = findViewById(R.id.album_title_bar);
        titleText = (TextView) findViewById(R.id.album_title);
        boolean isVideo = getMediaType() == 2;
        boolean showLock = BrowserModeUtil.isAppLockEnabled();
        titleText.setText(isVideo ? R.string.s_label_videos : R.string.s_label_images);
        selectedCountText = (TextView) findViewById(R.id.album_count);
        selectAllButton = (TextView) findViewById(R.id.album_select_all);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's current text is the select-all state: matching the select label
                // selects everything, and anything else clears the selection. updateSelectionUi
                // keeps the text in step after other changes.
                if (selectAllButton.getText().toString().equals(getResources().getText(R.string.select_all))) {
                    selectAllButton.setText(getResources().getText(R.string.unselect_all));
                    selectedItems.clear();
                    selectedItems.addAll(allItems);
                    PrefSettingsModel.getInstance().saveAlbumSelectAll(true);
                } else {
                    selectAllButton.setText(getResources().getText(R.string.select_all));
                    selectedItems.clear();
                    PrefSettingsModel.getInstance().saveAlbumSelectAll(false);
                }
                if (mediaType == 2) {
                    if (videoList.getAdapter() != null) {
                        ((PrivateVideoAdapter) videoList.getAdapter()).setData(selectedItems,allItems,viewMode);
                    }
                } else {
                    if (gridView.getAdapter() != null) {
                        ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
                    }
                }
                updateSelectionUi();
            }
        });
        editDoneButton = (TextView) findViewById(R.id.album_edit_done);
        editDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSelectMode();
            }
        });
        editButton = (TextView) findViewById(R.id.album_edit);
        // Clears the selection before entering selection mode and reports the action to the stats.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItems.clear();
                enterSelectMode();
                FileManagerStats.reportFileManagerAction((byte) 2);
            }
        });
        moreIconButton = (TextView) findViewById(R.id.more_icon);
        backButton = findViewById(R.id.album_back);
        // Forwards to onBackPressed so the layered back handling also applies to the on-screen
        // button.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumActivity.this.onBackPressed();
            }
        });

        if (showLock && lockProtectionController != null) {
            lockProtectionController.hideAll();
        }
    }

    /**
     * Wires the full-screen pager. Share and delete act on the page currently shown and close the
     * popup menu; scrolling hides the popup; selecting a page updates the one-based index from the
     * adapter count, so position 2 of 7 shows 3/7.
     */
    private void initPagerViews() {
        pagerContainer = findViewById(R.id.album_viewpager_container);
        pagerBackButton = findViewById(R.id.album_pager_back);
        pagerBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumActivity.this.onBackPressed();
            }
        });
        pagerMoreButton = findViewById(R.id.album_pager_more_icon);
        pagerMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePopupMenu();
            }
        });
        pagerShareButton = (TextView) findViewById(R.id.album_pager_share);
        pagerShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemWith(pager.getCurrentItem(), 2);
                if (popupMenu != null) {
                    popupMenu.setVisibility(View.GONE);
                }
            }
        });
        pagerDeleteButton = (TextView) findViewById(R.id.album_pager_delete);
        pagerDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteSingle(pager.getCurrentItem());
                if (popupMenu != null) {
                    popupMenu.setVisibility(View.GONE);
                }
            }
        });
        pagerIndexText = (TextView) findViewById(R.id.album_pager_index);
        pagerUploadButton = (TextView) findViewById(R.id.album_pager_upload);
        pager = (GalleryViewPager) findViewById(R.id.album_viewpager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                          int positionOffsetPixels) {
                if (popupMenu != null) {
                    popupMenu.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (pager.getAdapter() != null) {
                    String pageText = ((position + 1) + "/" + pager.getAdapter().getCount());
                    pagerIndexText.setText(pageText);
                }
            }
        });
        // Upload mode leaves the bars fixed, since it has no single-tap listener to toggle them.
        if (!uploadMode) {
            pager.setOnSingleTapListener(new MatrixImageView.OnSingleTapListener() {
                @Override
                public void onSingleTap() {
                    toggleTitleBars();
                }
            });
        }
        // Popup entries act on the current page: view-with opens the file with action 1, rename
        // opens the rename dialog, and the feedback entry is hidden.
        popupMenu = (LinearLayout) findViewById(R.id.popup_more_menu);
        popupViewWithButton = (TextView) findViewById(R.id.popup_more_menu_view_with);
        popupViewWithButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemWith(pager.getCurrentItem(), 1);
                popupMenu.setVisibility(View.GONE);
            }
        });
        popupRenameButton = (TextView) findViewById(R.id.popup_more_menu_rename);
        popupRenameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = pager.getCurrentItem();
                showRenameDialog(index);
                popupMenu.setVisibility(View.GONE);
                FileManagerStats.reportFileManagerDetail((byte) 1,
                        (byte) 6,
                        (byte) 6, 0);
            }
        });
        feedbackButton = (TextView) findViewById(R.id.popup_more_menu_feedback);
        feedbackButton.setVisibility(View.GONE);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolkitActivity.startToolkit(DownloadContext.getContext(), R.layout.feedback_layout);
                popupMenu.setVisibility(View.GONE);
            }
        });
        defaultImageView = (RelativeLayout) findViewById(R.id.default_image_view);
        defaultVideoView = (RelativeLayout) findViewById(R.id.default_video_view);
        pagerTitleBar = (RelativeLayout) findViewById(R.id.album_pager_title_bar);
        pagerBottomMenu = (LinearLayout) findViewById(R.id.album_pager_bottom_menu);
        gridContainer = (LinearLayout) findViewById(R.id.grid_view);
    }

    /**
     * The floating menu's own expand button is hidden but still gets a listener that toggles the
     * menu. Import opens the folder selection screen with request code 1. Take photo builds a file
     * path through AlbumManager, passes it as the capture output and uses request code 2, which
     * onActivityResult reads back through getLastPhotoPath.
     */
    private void initActionMenu() {
        actionMenu = (FloatingActionsMenu) findViewById(R.id.album_control_panel);
        View mask = actionMenu.findViewById(R.id.fab_expand_menu_button);
        mask.setVisibility(View.GONE);
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleActionMenu(false);
            }
        });
        shadowContainer = findViewById(R.id.shadow_container);
        // Tapping the shadow behind an expanded menu collapses it, because toggleActionMenu closes
        // a menu that is expanded.
        shadowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shadowContainer.getVisibility() == View.VISIBLE) {
                    toggleActionMenu(false);
                }
            }
        });
        actionMenu.findViewById(R.id.action_import_photos).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AlbumActivity.this, FolderSelectionActivity.class);
                        startActivityForResult(intent, 1);
                        closeActionMenuDelayed();
                    }
                }
        );
        actionMenu.findViewById(R.id.action_take_photo).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String fileName = AlbumManager.getInstance().createPhotoFilePath();
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName)));
                        startActivityForResult(cameraIntent, 2);
                        closeActionMenuDelayed();
                    }
                }
        );
    }

    /**
     * Delete with nothing selected only shows a toast; otherwise it asks for confirmation through
     * confirmDeleteSelected.
     */
    private void initBottomMenu() {
        bottomMenu = findViewById(R.id.album_bottom_menu);
        headerMask = findViewById(R.id.album_header_mask);
        deleteButton = (TextView) findViewById(R.id.album_delete_image);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedItems.size() > 0) {
                    confirmDeleteSelected();
                } else {
                    Toast.makeText(AlbumActivity.this, getResources().getText(R.string.no_image_selected), Toast.LENGTH_SHORT).show();
                }

            }
        });
        confirmMenu = findViewById(R.id.album_bottom_confirm_menu);
        hintText = (TextView) findViewById(R.id.bottom_menu_hint);
        confirmTitleText = (TextView) findViewById(R.id.bottom_menu_title);
        confirmButton = (TextView) findViewById(R.id.bottom_menu_confirm);
        keepButton = (TextView) findViewById(R.id.bottom_menu_keep);
    }

    /**
     * Sends one detail stat for the given file type, using the same fixed detail codes each time.
     */
    private void reportDetail(final byte fileType) {
        FileManagerStats.reportFileManagerDetail(fileType, (byte) 1,
                (byte) 2, 1);
    }

    /**
     * The lists are created before parseIntent and initViews because initViews clears them and the
     * adapters hold them. finish() does not end onCreate, so the lines after it still run when
     * parseIntent fails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        allItems = new ArrayList<MediaItem>();
        selectedItems = new ArrayList<MediaItem>();
        folderNames = new ArrayList<String>();
        albumMap = new LinkedHashMap<String, Integer>();
        bitmapRefs = new ArrayList<WeakReference<Bitmap>>();
        if (!parseIntent()) {
            finish();
        }
        if (showGallery) {
            initViews();
        }

        ActivityStack.getInstance().push(this);
        if (BrowserActivity.getInstance() != null) {
            // The lock controller comes from the browser's main controller when that activity
            // exists; when it does not, the field stays null and shouldCheckLock returns false.
            lockController = (LockController) BrowserActivity.getInstance().getMainController().getService(18);
        }
        // Marks a password check as pending, using request code 25 for the password screen.
        requireLockCheck(25);
        // Finishes this activity when a broadcast with the action string below arrives.
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction("ACTION_FINISH_ACTIVITY");
        registerReceiver(finishReceiver, finishFilter);

        // parseIntent keeps upload mode apart from the single-file modes, so showGallery is still
        // true here and the views exist.
        if (uploadMode) {
            editButton.setVisibility(View.GONE);
            lockProtectionController.setTitleVisibility(View.GONE);
        }

        // On Android 6.0 and later the storage write permission is requested at runtime with
        // request code 1 when it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(AlbumActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(AlbumActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(AlbumActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    ActivityCompat.requestPermissions(AlbumActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        }
    }

    /**
     * Reads the launch flags, then checks the single-image, single-video, single-file and upload
     * extras in that order, taking only the first that is set. Returns false when a single mode is
     * asked for without a usable payload: an image path with no media info, an empty video path or
     * a null file.
     */
    private boolean parseIntent() {
        boolean success = true;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("EXTRA_OPEN_FILE_FROM_NOTIFY")) {
                openFromNotify = getIntent().getBooleanExtra("EXTRA_OPEN_FILE_FROM_NOTIFY", false);
            }
            if (intent.hasExtra("EXTRA_IS_FROM")) {
                fromSource = intent.getIntExtra("EXTRA_IS_FROM", -1);
            }
            if (intent.hasExtra("EXTRA_OPEN_FILE_FROM_TOAST")) {
                openFromToast = getIntent().getBooleanExtra("EXTRA_OPEN_FILE_FROM_TOAST", false);
            }
            if (intent.hasExtra("EXTRA_VIEW_SINGLE_IMAGE")
                    && intent.getBooleanExtra("EXTRA_VIEW_SINGLE_IMAGE", false)) {
                String imagePath = intent.getStringExtra("EXTRA_IMAGE_PATH");
                MediaItem item = ImageUtils.getMediaInfo(this, imagePath);
                if (item != null) {
                    singleImageMode = true;
                    singleImageItem = item;
                } else {
                    success = false;
                }
            } else if (intent.hasExtra("EXTRA_VIEW_SINGLE_VIDEO")
                    && intent.getBooleanExtra("EXTRA_VIEW_SINGLE_VIDEO", false)) {
                String videoPath = intent.getStringExtra("EXTRA_VIDEO_PATH");
                if (!TextUtils.isEmpty(videoPath)) {
                    singleVideoMode = true;
                    singleVideoPath = videoPath;
                    showGallery = false;
                } else {
                    success = false;
                }
            } else if (intent.hasExtra("EXTRA_VIEW_SINGLE_3RD")
                    && intent.getBooleanExtra("EXTRA_VIEW_SINGLE_3RD", false)) {
                File file = (File) intent.getSerializableExtra("EXTRA_3RD_FILE");
                if (file != null) {
                    single3rdMode = true;
                    single3rdFile = file;
                    showGallery = false;
                } else {
                    success = false;
                }
            } else if (intent.hasExtra("EXTRA_UPLOAD_FILE")
                    && intent.getBooleanExtra("EXTRA_UPLOAD_FILE", true)) {
                uploadMode = true;
            }
        }
        return success;
    }

    /**
     * Grid adapter over the shared item list. Each row view keeps a ViewHolder as its tag, and the
     * checkbox view's tag holds the MediaItem shown, which handleItemClick and toggleSelection
     * read back.
     */
    public class GridViewAdapter extends BaseAdapter {

        List<MediaItem> items;

        public GridViewAdapter(List<MediaItem> items) {
            this.items = items;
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
            // Positions double as IDs, so IDs change whenever the list changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final MediaItem entry = items.get(position);
            final ViewHolder holder;
            // Also inflates when a recycled view has no holder tag, so the cast below never sees a
            // view without one.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.album_image_item, null);
                holder.image = (ImageView) convertView.findViewById(R.id.album_image);
                holder.playButton = (ImageView) convertView.findViewById(R.id.small_video_play_button);
                holder.checkbox = (RelativeLayout) convertView.findViewById(R.id.album_checkbox);
                holder.durationMask = (RelativeLayout) convertView.findViewById(R.id.album_video_duration_mask);
                holder.durationText = (TextView) convertView.findViewById(R.id.duration_textview);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The image is loaded again only when the recycled view showed a different item (by
            // equals); otherwise the last load is kept, which avoids flicker while scrolling.
            MediaItem mediaItem = (MediaItem) holder.checkbox.getTag();
            if (mediaItem == null || !mediaItem.equals(entry)) {
                holder.checkbox.setTag(entry);

                if (entry != null) {
                    try {
                        // Type 1 loads the item URI as a cropped bitmap with no play overlay; type
                        // 2 loads the thumbnail URL and shows the duration mask.
                        if (entry.getType() == 1) {
                            Glide.with(context).load(entry.getUri()).asBitmap().centerCrop().placeholder(R.drawable.image_small).error(R.drawable.image_small).into(holder.image);
                            holder.playButton.setVisibility(View.GONE);
                            holder.durationMask.setVisibility(View.GONE);
                        } else if (entry.getType() == 2) {
                            Glide.with(context).load(entry.getThumbUrl()).centerCrop().placeholder(R.drawable.video_small).error(R.drawable.video_small).crossFade().into(holder.image);

                            int duration = entry.getDuration();
                            // A duration of -1 leaves the label unchanged, so it keeps whatever
                            // text the recycled view already had.
                            if (duration != -1) {
                                String time = formatDuration(duration);
                                holder.durationText.setText(time.toString());
                            }
                            holder.durationMask.setVisibility(View.VISIBLE);

                        }
                    } catch (IllegalStateException e) {
                        Log.w(TAG, "displayImage() is called after ImageLoader was destroyed");
                    }
                }
            }

            // The checked state is recomputed from selectedItems on every bind, because recycled
            // views may still show another item's state.
            if (viewMode == MODE_SELECTION) {
                holder.checkbox.setVisibility(View.VISIBLE);
                if (selectedItems.contains(entry)) {
                    holder.checkbox.setSelected(true);
                } else {
                    holder.checkbox.setSelected(false);
                }
            } else {
                holder.checkbox.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView image;
            RelativeLayout checkbox;
            ImageView playButton;
            RelativeLayout durationMask;
            TextView durationText;
        }
    }

    /**
     * Shows only the last path segment of each folder path, so /a/b/c is displayed as c.
     */
    public class FolderGridViewAdapter extends BaseAdapter {

        List<String> folders;

        public FolderGridViewAdapter(List<String> folders) {
            this.folders = folders;
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.album_folder_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.album_folder_name)).setText(new File(folders.get(position)).getName());
            return convertView;
        }

    }

    /**
     * Toggles without clearing, so several items can be selected.
     */
    private void toggleSelection(View v) {
        toggleSelection(v, false);
    }

    /**
     * Does nothing for a view without a MediaItem tag. Unselecting removes the item and flips the
     * view's own state; selecting, after an optional clear, adds it and refreshes the adapter so
     * other views redraw, then flips the view's state.
     */
    private void toggleSelection(View v, boolean clearFirst) {
        MediaItem tag = (MediaItem) v.getTag();
        if (tag != null) {
            if (v.isSelected()) {
                if (selectedItems.contains(tag)) {
                    Log.d(TAG, "unselect " + tag.getUri());
                    selectedItems.remove(tag);
                }
            } else {
                Log.d(TAG, "select " + tag.getUri());
                if (clearFirst) {
                    selectedItems.clear();
                }
                selectedItems.add(tag);
                if (mediaType == 2) {
                    if (videoList.getAdapter() != null) {
                        ((PrivateVideoAdapter) videoList.getAdapter()).setData(selectedItems,allItems,viewMode);
                    }
                } else {
                    if (gridView.getAdapter() != null) {
                        ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
                    }
                }
            }

            v.setSelected(!v.isSelected());
        }
    }

    /**
     * Shows a confirmation with the selected count. Delete copies the selection so the worker
     * thread works on a fixed list while the UI can still change; it removes each media file and
     * any separate thumbnail, resets AlbumManager, then on the UI thread posts a change event and
     * drops the items from the list (videos) or reloads (images). Keep leaves selection mode and
     * adds the count to the cancel counter.
     */
    private void confirmDeleteSelected() {
        boolean isVideo = getMediaType() == 2;
        String titleStr = String.format(getResources().getString(R.string.bottom_confirm_menu_title),
                selectedItems.size());
        String hintStr = titleStr + getResources().getString(isVideo ? R.string.bottom_confirm_menu_delete_video_hint : R.string.bottom_confirm_menu_delete_hint);
        SmartDialog dialog = new SmartDialog(this);
        dialog.showDialogByType(1, hintStr, new String[0],
                new String[]{getResources().getString(R.string.bottom_menu_delete), getResources().getString(R.string.private_album_keep)});
        dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onDialogClosed(int which, boolean[] checkedState) {
                if (which == 0) {
                    FileManagerStats.reportFileManagerAction((byte) 3);
                    final List<MediaItem> toDelete = new ArrayList<MediaItem>();
                    toDelete.addAll(selectedItems);
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            for (MediaItem item : toDelete) {
                                ImageUtils.deletePrivateMedia(AlbumActivity.this, Uri.parse(item.getUri()));
                                if (item.getThumbUrl() != null && !item.getThumbUrl().equals(item.getUri())) {
                                    ImageUtils.deletePrivateMedia(AlbumActivity.this, Uri.parse(item.getThumbUrl()));
                                }
                            }
                            AlbumManager.getInstance().reset();
                            AlbumActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RxBus.getInstance().post(new Event(2, mediaType == 2 ? "video" : "pic"));
                                    if (mediaType == 2) {
                                        removeItems(-1, false);
                                        updateEmptyViews();
                                        exitSelectMode();
                                    } else {
                                        reloadMedia();
                                        updateEmptyViews();
                                        exitSelectMode();
                                    }
                                }
                            });
                        }

                    }).start();
                    // Runs on the UI thread right after the worker starts; selectedItems still
                    // holds the chosen items here because only exitSelectMode on the UI thread
                    // follows, and it does not clear them.
                    int count = PrefSettingsModel.getInstance().getPrivateAlbumDeleteCount();
                    PrefSettingsModel.getInstance().saveLockProtectionWizardTime(count
                            + selectedItems.size());
                } else {
                    exitSelectMode();
                    int count = PrefSettingsModel.getInstance().getPrivateAlbumDeleteCancelCount();
                    PrefSettingsModel.getInstance().savePrivateAlbumDeleteCancelCount(count + selectedItems.size());
                }
            }
        });
        dialog.showWithDelay();
    }

    /**
     * Unlike the bulk delete, this deletes on the UI thread. An index outside the list skips the
     * deletion but still closes the confirmation. If items remain, the index text and pager are
     * refreshed; an empty single-image view finishes the activity, and an empty album returns from
     * the pager and reloads.
     */
    private void confirmDeleteSingle(final int index) {
        boolean isVideo = getMediaType() == 2;
        String titleStr = String.format(getResources().getString(R.string.bottom_confirm_menu_title),
                1);
        String hintStr = titleStr + getResources().getString(isVideo ? R.string.bottom_confirm_menu_delete_video_hint : R.string.bottom_confirm_menu_delete_hint);
        SmartDialog dialog = new SmartDialog(this);
        dialog.showDialogByType(1, hintStr, new String[0],
                new String[]{getResources().getString(R.string.bottom_menu_delete), getResources().getString(R.string.private_album_keep)});
        dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onDialogClosed(int which, boolean[] checkedState) {
                if (which == 0) {
                    if (index >= 0 && index < allItems.size()) {
                        MediaItem item = allItems.get(index);
                        if (item != null) {
                            ImageUtils.deletePrivateMedia(AlbumActivity.this, Uri.parse(item.getUri()));
                            if (item.getThumbUrl() != null && !item.getThumbUrl().equals(item.getUri())) {
                                ImageUtils.deletePrivateMedia(AlbumActivity.this, Uri.parse(item.getThumbUrl()));
                            }
                            allItems.remove(item);
                            AlbumManager.getInstance().removeItem(item);
                            RxBus.getInstance().post(new Event(2, mediaType == 2 ? "video" : "pic"));
                        }
                    }
                    confirmMenu.setVisibility(View.GONE);
                    headerMask.setVisibility(View.GONE);
                    if (allItems.size() > 0) {
                        // The pager still holds its current position, so with 3 items and page 0
                        // deleted, the text becomes 1/2.
                        String pagerIndexTextStr = (pager.getCurrentItem() + 1 + "/" + allItems.size());
                        pagerIndexText.setText(pagerIndexTextStr);
                        if (pager.getAdapter() != null) {
                            pager.getAdapter().notifyDataSetChanged();
                        }
                    } else {
                        if (singleImageMode) {
                            finish();
                        } else {
                            exitPager();
                            reloadMedia();
                            updateEmptyViews();
                        }

                    }

                    int count = PrefSettingsModel.getInstance().getPrivateAlbumDeleteCount();
                    PrefSettingsModel.getInstance().saveLockProtectionWizardTime(count
                            + 1);
                } else {

                    confirmMenu.setVisibility(View.GONE);
                    headerMask.setVisibility(View.GONE);
                    int count = PrefSettingsModel.getInstance().getPrivateAlbumDeleteCancelCount();
                    PrefSettingsModel.getInstance().savePrivateAlbumDeleteCancelCount(count + 1);
                }
            }
        });
        dialog.showWithDelay();
    }

    /**
     * single removes one position, checking only that the index is below the size; otherwise every
     * selected item is removed. Only the video adapter is refreshed, so this serves the video
     * list.
     */
    private void removeItems(int index, boolean single) {
        if (single) {
            if (index < allItems.size()) {
                allItems.remove(index);
            }
        } else {
            allItems.removeAll(selectedItems);
        }
        if (videoList.getAdapter() != null) {
            ((PrivateVideoAdapter) videoList.getAdapter()).setData(selectedItems,allItems,viewMode);
        }
    }

    /**
     * Both branches read the item at index through the adapter in use and skip it when the index
     * is past the adapter count. The file path comes from the DATA column of the item's content
     * URI, and the cursor is closed in finally. Videos open in an external viewer with action 1
     * whatever action is passed; images go through DownloadActions with the given action.
     */
    private void openItemWith(int index, int action) {
        boolean isVideo = getMediaType() == 2;
        if (isVideo) {
            int size = 0;
            MediaItem item = null;
            if (videoList != null && videoList.getAdapter() != null) {
                size = videoList.getAdapter().getItemCount();
                item = ((PrivateVideoAdapter) (videoList.getAdapter())).getItem(index);
            } else {
                return;
            }
            if (size > index && item != null) {
                Uri uri = Uri.parse(item.getUri());
                String[] proj = new String[]{MediaStore.Images.Media.DATA};
                Cursor cursor = KApplication.getInstance().getApplicationContext()
                        .getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            String path = cursor.getString(0);
                            openWithExternalApp(path, 1);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } else {
            int size = 0;
            MediaItem item = null;
            if (gridView == null || gridView.getAdapter() == null) {
                return;
            } else {
                size = gridView.getAdapter().getCount();
                item = (MediaItem) gridView.getAdapter().getItem(index);
            }
            if (size > index && item != null) {
                Uri uri = Uri.parse(item.getUri());
                String[] proj = new String[]{MediaStore.Images.Media.DATA};
                Cursor cursor = KApplication.getInstance().getApplicationContext()
                        .getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            String path = cursor.getString(0);
                            DownloadActions.openFileWithPermission(path, action);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Opens the file with ACTION_VIEW through a FileProvider URI, with read permission granted and
     * the MIME type taken from the file name, and starts it from the browser activity in a new
     * task. Any failure, including a missing browser activity, is only printed, and the action
     * argument is not read.
     */
    private void openWithExternalApp(String fileName, int action) {
        try {
            Intent in = new Intent(Intent.ACTION_VIEW);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = FileProvider.getUriForFile(BrowserActivity.getInstance(), "com.armorfly.premium.file.provider", new File(fileName));
            in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String mime = FileTypes.getMimeType(fileName);
            in.setDataAndType(uri, mime);
            BrowserActivity.getInstance().startActivity(in);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread and does nothing when the name is unchanged. The new name is made
     * unique in the same folder, so renaming /d/a.jpg to b.jpg gives /d/b.jpg unless that name is
     * already taken. Videos update the media store and reload; images update the stored
     * latest-download path, the private album provider row, the download database, the item in the
     * list and the ImageUtils path, without notifying adapters.
     */
    private void renameItem(final int index, final String newName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaItem mediaItem = allItems.get(index);
                boolean isVideo = mediaItem.getType() == 2;
                String old = mediaItem.getFilePath();
                String oldName = new File(old).getName();
                if (!newName.equals(oldName)) {
                    // The parent is everything before the last slash, so the stored path must
                    // contain one.
                    String parent = old.substring(0, old.lastIndexOf("/"));
                    boolean result;
                    String newPath = parent + "/" + uniqueFileName(newName, parent);
                    result = new File(old).renameTo(new File(newPath));
                    if (result) {
                        if (isVideo) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, newPath);
                            ImageUtils.updateMedia(AlbumActivity.this, Uri.parse(mediaItem.getUri()), values);
                            AlbumManager.getInstance().reset();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    reloadMedia();
                                }
                            });
                        } else {
                            // save new name to share preference
                            PrefSettingsModel settingsModel = PrefSettingsModel.getInstance();
                            if (settingsModel.getLatestDownloadImageName() != null &&
                                    settingsModel.getLatestDownloadImageName().equals(old)) {
                                settingsModel.saveLatestDownloadImageName(newPath);
                            }

                            ContentValues values = new ContentValues();
                            values.put("_data", newPath);
                            AlbumActivity.this.getContentResolver().update(
                                    PrivateAlbumContract.Images.contentUri,
                                    values,
                                    "_data=?",
                                    new String[]{old});
                            DownloadProvider.getInstance()
                                    .updateFilePath(old, newPath);
                            allItems.get(index).setFilePath(newPath);
                            ImageUtils.updateMediaPath(old, newPath);

                        }
                    }
                }
            }
        }).start();

    }

    /**
     * The size shown is 0 unless the path is an existing regular file. On save, input that passes
     * validation closes the dialog and renames to the trimmed base plus the suffix text, so
     * holiday with suffix .jpg becomes holiday.jpg.
     */
    private void showRenameDialog(final int index) {
        final String path = allItems.get(index).getFilePath();
        String[] menuItems = new String[]{getString(R.string.s_dialog_save), getString(R.string.cancel)};
        File f = new File(path);
        long fileSize = 0;
        if (f.exists() && f.isFile()) {
            fileSize = f.length();
        }
        String fileName = f.getName();
        final SmartDialog dialog = new SmartDialog(context);
        dialog.showDialogByType(19,
                fileName,
                new String[]{Formatter.formatFileSize(this, fileSize)},
                menuItems);
        dialog.setConfirmOneEditDialogListener(new SmartDialog.ConfirmOneEditDialogListener() {
            @Override
            public void onConfirm(int which, EditText edit, TypefacedTextView suffix, TextView hint, View v) {
                if (which == 0) {
                    if (BaseDownloadDialog.validateTitleInput(context, edit, hint, v)) {
                        dialog.dismissSafely();
                        renameItem(index, edit.getText().toString().trim() + suffix.getText().toString().trim());
                    }
                }
            }
        });
        dialog.showWithDelay();
    }

    /**
     * Delegates to the download launcher so renamed files follow the same collision rule as
     * downloads.
     */
    private String uniqueFileName(String oldName, String dir) {
        return DownloadActivityLauncher.getUniqueFileName(oldName, dir);
    }

    /**
     * Callback that a lock check runs once it passes without showing the password screen.
     */
    interface OnCheckResult {
        void onCheckPassed();
    }

    /**
     * The worker thread checks bounds, deletes the media and any separate thumbnail, then resets
     * AlbumManager. The removal on the UI thread is by position, so the index must still point at
     * the same item when it runs.
     */
    private void deleteItemAt(final int index) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (index < 0 || index >= allItems.size()) {
                    return;
                }
                MediaItem entry = allItems.get(index);
                ImageUtils.deletePrivateMedia(AlbumActivity.this, Uri.parse(entry.getUri()));
                if (entry.getThumbUrl() != null && !entry.getThumbUrl().equals(entry.getUri())) {
                    ImageUtils.deletePrivateMedia(AlbumActivity.this, Uri.parse(entry.getThumbUrl()));
                }
                AlbumManager.getInstance().reset();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RxBus.getInstance().post(new Event(2, mediaType == 2 ? "video" : "pic"));
                        removeItems(index, true);
                        updateEmptyViews();
                    }
                });
            }
        }).start();


    }

    /**
     * Returns early for an index outside the list. Popup entries are string resource IDs, and the
     * clicked row's tag under tag_id carries that ID back for the switch.
     */
    private void showItemPopup(View view, final int index) {
        FileManagerStats.reportFileManagerAction((byte) 4);
        if (index < 0 || index >= allItems.size()) {
            return;
        }
        final String path = allItems.get(index).getFilePath();
        final Integer[] popupItems = new Integer[]{
                R.string.menu_text_delete, R.string.share, R.string.menu_text_rename
        };
        itemPopup = new SmartPopupWindow(this);
        itemPopup.setItems(popupItems, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemPopup.dismiss();
                int textId = (Integer) view.getTag(R.id.tag_id);
                switch (textId) {
                    case R.string.menu_text_delete:
                        FileManagerStats.reportFileManagerAction((byte) 5);
                        deleteItemAt(index);
                        break;
                    case R.string.share:
                        DownloadActions.openFileWithPermission(path, 2);
                        break;
                    case R.string.menu_text_rename:
                        FileManagerStats.reportFileManagerAction((byte) 6);
                        showRenameDialog(index);
                        break;
                }
            }
        });
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        int yOffset;
        // show the popup above the anchor when there is not enough room below it
        if (ScreenMetrics.getDisplayHeight() - pos[1] <= view.getMeasuredHeight() +
                ScreenMetrics.dpToPx(popupItems.length * 50) + ScreenMetrics.dpToPx(7.0F)) {
            yOffset = -(view.getMeasuredHeight() + ScreenMetrics.dpToPx(popupItems.length * 50));
        } else {
            yOffset = ScreenMetrics.dpToPx(7.0F);
        }
        itemPopup.showAsDropDown(view, ScreenMetrics.dpToPx(12.0F), yOffset);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by verifyLock, which for launch source 1 asks for the password only once this is
        // true; reset in onDestroy.
        paused = true;
    }

    /**
     * Each single mode runs its action only after the lock check passes: a single image shows the
     * pager at item 0; a single video opens externally and finishes; any other file is reported by
     * category and opened, with a toast when that fails. The normal album runs verifyLock with no
     * callback, then reloads on a worker thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (singleImageMode) {
            reportDetail((byte) 1);
            checkLockIfRequired(singleImageMode, new OnCheckResult() {
                @Override
                public void onCheckPassed() {
                    titleBar.setVisibility(View.GONE);
                    gridView.setVisibility(View.GONE);
                    gridContainer.setVisibility(View.GONE);
                    hideSummaries();
                    actionMenu.setVisibility(View.GONE);
                    pager.setAdapter(pager.new ImagePagerAdapter(allItems));
                    pager.setCurrentItem(0);
                    pagerContainer.setVisibility(View.VISIBLE);
                }

            });
        } else if (singleVideoMode) {
            reportDetail((byte) 2);
            checkLockIfRequired(singleVideoMode, new OnCheckResult() {
                @Override
                public void onCheckPassed() {
                    // The action code is 4 when opened from a toast, 3 when opened from a
                    // notification, and 2 otherwise; the callback runs inside verifyLock before it
                    // clears openFromNotify, so that flag is still valid here.
                    openWithExternalApp(singleVideoPath, (openFromToast
                            ? 4 : (openFromNotify ?
                            3 : 2)));
                    finish();
                }
            });
        } else if (single3rdMode) {
            checkLockIfRequired(single3rdMode, new OnCheckResult() {
                @Override
                public void onCheckPassed() {
                    byte action = 3;
                    // Maps the category of the file name to a stats code, from 3 for audio through
                    // 8 for offline pages, with 0 for any category not listed.
                    String strCategory = FileUtils.getFileCategory(Uri.parse(single3rdFile.getPath()).getLastPathSegment());

                    switch (strCategory) {
                        case "audio":
                            break;
                        case "apk":
                            action = 4;
                            break;
                        case "zip":
                            action = 5;
                            break;
                        case "doc":
                            action = 6;
                            break;
                        case "other":
                            action = 7;
                            break;
                        case "offline_pages":
                            action = 8;
                            break;
                        default:
                            action = 0;
                            break;
                    }
                    reportDetail(action);
                    // A non-zero result from openFileWithType means the file could not be opened;
                    // a toast is shown and the activity finishes either way.
                    if (FileUtils.openFileWithType(AlbumActivity.this,
                            single3rdFile, 1) != 0) {
                        Toast.makeText(AlbumActivity.this, getResources()
                                .getString(R.string.s_download_not_acceptable), Toast.LENGTH_SHORT).show();
                    }

                    finish();
                }
            });
        } else {
            verifyLock(null);
        }
        if (BrowserModeUtil.isAppLockEnabled() && lockProtectionController != null) {
            lockProtectionController.hideAll();
        }
        // The reload runs off the UI thread so AlbumManager.reset does not block resuming; an
        // OutOfMemoryError while creating or starting the thread is caught and followed by a
        // garbage collection request.
        if (!singleImageMode && !singleVideoMode && !single3rdMode) {
            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AlbumManager.getInstance().reset();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadMedia();
                                updateEmptyViews();
                            }
                        });
                    }
                }, "AlbumOnResume");
                thread.start();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
            }
        }
    }

    /**
     * Clears the static download callback so ImageUtils no longer holds this activity, clears
     * Glide's memory cache and destroys the image loader singleton, which startLoading sets up
     * again in a later instance. Each receiver is unregistered inside its own try, because
     * unregistering one that is not registered throws.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageUtils.setDownloadCompleteCallback(null);
        paused = false;

        Glide.get(context).clearMemory();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        try {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        } catch (Exception ex) {
            Logger.log(TAG, "unregisterReceiver exception :" + ex.toString());
        }
        try {
            unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        } catch (Exception ex) {
            Logger.log(TAG, "unregisterReceiver exception :" + ex.toString());
        }
        destroyed = true;
        ActivityStack.getInstance().removeActivity(this);
        // Bitmaps are recycled only when no other AlbumActivity is left in the stack, since
        // another instance may still display them.
        if (ActivityStack.getInstance().findActivity(AlbumActivity.class) == null) {
            recycleBitmaps();
        }
        if (mediaObserver != null) {
            getContentResolver().unregisterContentObserver(mediaObserver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // Request code 1 matches the storage permission request made in onCreate.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        ) {
                }
                break;
        }
    }
}
