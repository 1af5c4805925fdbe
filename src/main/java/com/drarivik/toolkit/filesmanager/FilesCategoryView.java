/*
 * Shows the file-category screen: eight category tiles with item counts and total sizes, plus a
 * storage usage bar, and forwards tile taps to a FilesCategoryPresenter. setUp creates and binds
 * the presenter, subscribes it to bus events, and shows the layout for the current orientation.
 * Portrait and landscape tiles live in two ViewStubs that are inflated lazily. Each first
 * inflation calls presenter.stop(), which clears and reloads data so the new tiles get filled.
 * Every show method updates both tile sets and skips any set not yet inflated.
 */
package com.drarivik.toolkit.filesmanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.stats.FileManagerStats;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.browser.view.IconFontTextView;
import com.drarivik.toolkit.ToolkitContentView;
import com.drarivik.toolkit.filesmanager.data.FileStats;
import com.drarivik.toolkit.filesmanager.data.StorageInfo;
import com.drarivik.toolkit.filesmanager.rxbus.event.Event;
import com.drarivik.toolkit.filesmanager.widget.CategoryLayout;

import rx.functions.Action1;

public class FilesCategoryView extends ToolkitContentView
        implements View.OnClickListener, FilesCategoryContract.View {
    /**
     * Starts as portrait; setUp replaces it with the device's current orientation.
     */
    private int orientation;
    /**
     * Set through setPresenter when setUp binds a new presenter; null until then.
     */
    private FilesCategoryContract.Presenter presenter;

    private View portraitRoot;
    private CategoryLayout apkPortrait;
    private CategoryLayout zipPortrait;
    private CategoryLayout videosPortrait;
    private CategoryLayout documentsPortrait;
    private CategoryLayout musicPortrait;
    private CategoryLayout imagesPortrait;
    private CategoryLayout offlinePagesPortrait;
    private CategoryLayout othersPortrait;

    private View landRoot;
    private CategoryLayout apkLand;
    private CategoryLayout zipLand;
    private CategoryLayout videosLand;
    private CategoryLayout documentsLand;
    private CategoryLayout musicLand;
    private CategoryLayout imagesLand;
    private CategoryLayout offlinePagesLand;
    private CategoryLayout othersLand;

    /**
     * These two are found in the hosting Activity, not inside this view. They stay null if the
     * lookup fails, and showStorageSpace then does nothing.
     */
    private TextView storageSpaceView;
    private ProgressBar storageProgress;

    public FilesCategoryView(Context context) {
        this(context, null);
    }

    public FilesCategoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilesCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        orientation = Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * formatFileSize takes its units and locale from the context.
     */
    private String formatSize(long sum) {
        return Formatter.formatFileSize(getContext(), sum);
    }

    /**
     * Types 1 and 2 reload storage and the category named in the event message. Type 4 runs
     * presenter.stop() to clear and reload. Other types are ignored.
     */
    private void handleEvent(Event event) {
        switch (event.type) {
            case 1:
            case 2:
                if (presenter != null) {
                    presenter.loadStorageSpace();
                    presenter.loadCategory(event.message);
                }
                break;
            case 4:
                if (presenter != null) {
                    presenter.stop();
                }
                break;
        }
    }

    /**
     * Writes the count as plain decimal text and the total bytes through Android's Formatter. A
     * tile that is not inflated yet, or null stats, is skipped.
     */
    private void updateCategory(CategoryLayout categoryView, FileStats stats) {
        if (categoryView != null && stats != null) {
            categoryView.setCountsText(String.valueOf(stats.count), formatSize(stats.totalSize));
        }
    }

    private void inflateLandLayout() {
        // The null check makes inflation happen only once; later calls only toggle visibility.
        if (landRoot == null) {

            landRoot = ((ViewStub) findViewById(R.id.k_category_land_stub)).inflate();

            apkLand = (CategoryLayout) findViewById(R.id.apk_land);
            apkLand.setOnClickListener(this);

            zipLand = (CategoryLayout) findViewById(R.id.rar_land);
            zipLand.setOnClickListener(this);

            videosLand = (CategoryLayout) findViewById(R.id.videos_land);
            videosLand.setOnClickListener(this);

            documentsLand = (CategoryLayout) findViewById(R.id.documents_land);
            documentsLand.setOnClickListener(this);

            musicLand = (CategoryLayout) findViewById(R.id.music_land);
            musicLand.setOnClickListener(this);

            imagesLand = (CategoryLayout) findViewById(R.id.images_land);
            imagesLand.setOnClickListener(this);

            offlinePagesLand = (CategoryLayout) findViewById(R.id.offline_web_pages_land);
            offlinePagesLand.setOnClickListener(this);

            othersLand = (CategoryLayout) findViewById(R.id.others_land);
            othersLand.setOnClickListener(this);

            try {
                // A non-Activity context throws ClassCastException here. It is caught, leaving the
                // storage widgets null.
                storageSpaceView = (TextView) ((Activity) getContext()).findViewById(R.id.storage_space);
                storageProgress = (ProgressBar) ((Activity) getContext()).findViewById(R.id.storage_pb);
            } catch (Exception e) {
            }
            // Requires presenter to be set. stop() clears subscriptions and reloads, so the
            // freshly inflated tiles get their counts.
            presenter.stop();
        }
    }

    private void inflatePortraitLayout() {
        // Same steps as inflateLandLayout, using the portrait stub and ids.
        if (portraitRoot == null) {

            portraitRoot = ((ViewStub) findViewById(R.id.k_category_port_stub)).inflate();

            apkPortrait = (CategoryLayout) findViewById(R.id.apk);
            apkPortrait.setOnClickListener(this);

            zipPortrait = (CategoryLayout) findViewById(R.id.rar);
            zipPortrait.setOnClickListener(this);

            videosPortrait = (CategoryLayout) findViewById(R.id.videos);
            videosPortrait.setOnClickListener(this);

            documentsPortrait = (CategoryLayout) findViewById(R.id.documents);
            documentsPortrait.setOnClickListener(this);

            musicPortrait = (CategoryLayout) findViewById(R.id.music);
            musicPortrait.setOnClickListener(this);

            imagesPortrait = (CategoryLayout) findViewById(R.id.images);
            imagesPortrait.setOnClickListener(this);

            offlinePagesPortrait = (CategoryLayout) findViewById(R.id.offline_web_pages);
            offlinePagesPortrait.setOnClickListener(this);

            othersPortrait = (CategoryLayout) findViewById(R.id.others);
            othersPortrait.setOnClickListener(this);

            try {
                storageSpaceView = (TextView) ((Activity) getContext()).findViewById(R.id.storage_space);
                storageProgress = (ProgressBar) ((Activity) getContext()).findViewById(R.id.storage_pb);
            } catch (Exception e) {
            }
            presenter.stop();
        }
    }

    private void updateLayoutForOrientation() {
        // Shows the requested orientation's layout and hides the other one if it was inflated. Any
        // other orientation value leaves both as they are.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                inflatePortraitLayout();
                if (portraitRoot != null) {
                    portraitRoot.setVisibility(VISIBLE);
                }
                if (landRoot != null) {
                    landRoot.setVisibility(GONE);
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                inflateLandLayout();
                if (landRoot != null) {
                    landRoot.setVisibility(VISIBLE);
                }
                if (portraitRoot != null) {
                    portraitRoot.setVisibility(GONE);
                }
                break;
        }
    }

    @Override
    public void showApkCounts(FileStats apkStats) {
        // Only tiles that are already inflated change; the other set is skipped inside
        // updateCategory.
        updateCategory(apkPortrait, apkStats);
        updateCategory(apkLand, apkStats);
    }

    @Override
    public void showStorageSpace(StorageInfo info) {
        // Does nothing until both storage widgets have been found.
        if (storageSpaceView != null && storageProgress != null) {
            String format = getContext().getString(R.string.s_download_storage_space);

            // The resource format receives used size and then total size, and percent drives the
            // progress bar directly.
            String text = String.format(format, info.usedSize, info.totalSize);

            storageProgress.setProgress(info.percent);
            storageSpaceView.setText(text);
        }
    }

    @Override
    public void showZipCounts(FileStats zipStats) {

        updateCategory(zipPortrait, zipStats);
        updateCategory(zipLand, zipStats);
    }

    @Override
    public void showVideoCounts(FileStats videoStats) {
        updateCategory(videosPortrait, videoStats);
        updateCategory(videosLand, videoStats);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Order matters here. unregister stops bus events that could trigger reloads, destroy
        // clears and drops the data subscriptions, and start nulls the presenter's view so any
        // result already queued on the main thread is skipped.
        if (presenter != null) {
            presenter.unregister();
            presenter.destroy();
            presenter.start();
        }
    }

    @Override
    public void showDocCounts(FileStats docStats) {
        updateCategory(documentsPortrait, docStats);
        updateCategory(documentsLand, docStats);
    }

    @Override
    public void showAudioCounts(FileStats audioStats) {
        updateCategory(musicPortrait, audioStats);
        updateCategory(musicLand, audioStats);
    }

    @Override
    public void showImageCounts(FileStats imageStats) {
        updateCategory(imagesPortrait, imageStats);
        updateCategory(imagesLand, imageStats);
    }

    @Override
    public void showOtherCounts(FileStats otherStats) {
        updateCategory(othersPortrait, otherStats);
        updateCategory(othersLand, otherStats);
    }

    @Override
    public void showOfflinePageCounts(FileStats fileStats) {
        updateCategory(offlinePagesPortrait, fileStats);
        updateCategory(offlinePagesLand, fileStats);
    }

    @Override
    public void onClick(View view) {
        // The tap is always delegated first. The reminder updates below run only when the browser
        // activity and its main controller exist.
        presenter.onCategoryClick(view.getId());

        if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getMainController() != null) {
            switch (view.getId()) {
                case R.id.videos_land:
                case R.id.videos:
                    // With no menu popup, the video reminder flag is saved as false in
                    // preferences. Otherwise a message with what 1 and obj false goes to the
                    // popup's handler, after pending messages with the same what are removed so
                    // only the latest one is queued.
                    if (BrowserActivity.getInstance().getMainController().menuPopWindow == null) {
                        PrefSettingsModel.getInstance().saveToolbarVideoHasRemind(false);
                    } else {
                        Message m = Message.obtain();
                        m.what = 1;
                        m.obj = false;
                        BrowserActivity.getInstance().getMainController().menuPopWindow
                                .handler.removeMessages(m.what);
                        BrowserActivity.getInstance().getMainController().menuPopWindow
                                .handler.sendMessage(m);
                    }
                    break;
                case R.id.images_land:
                case R.id.images:
                    // Same as the video branch, but with the image reminder preference and what 0.
                    if (BrowserActivity.getInstance().getMainController().menuPopWindow == null) {
                        PrefSettingsModel.getInstance().saveToolbarImageHasRemind(false);
                    } else {
                        Message m = Message.obtain();
                        m.what = 0;
                        m.obj = false;
                        BrowserActivity.getInstance().getMainController().menuPopWindow
                                .handler.removeMessages(m.what);
                        BrowserActivity.getInstance().getMainController().menuPopWindow
                                .handler.sendMessage(m);
                    }
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores the new orientation before switching layouts, which inflates the other stub on
        // first use.
        orientation = newConfig.orientation;
        updateLayoutForOrientation();
    }

    @Override
    public void setPresenter(FilesCategoryContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setTitle(final Activity activity) {
        activity.setTitle(R.string.s_label_download);

        activity.findViewById(R.id.action_right).setVisibility(View.GONE);
        if (!BrowserModeUtil.shouldHideLock()) {
            activity.findViewById(R.id.action_lock).setVisibility(View.VISIBLE);
        }
        IconFontTextView fontSetting = (IconFontTextView) activity.findViewById(R.id.action_setting);
        fontSetting.setVisibility(View.VISIBLE);
        // Tapping settings replaces the whole activity content with the download settings layout
        // and reports that source.
        fontSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置
                activity.setContentView(R.layout.setting_download_activity);
                FileManagerStats.reportFileManagerSource((byte) 13, (byte) 4);
            }
        });

        // Reported each time setTitle runs.
        FileManagerStats.reportFileManagerSource((byte) 9, (byte) 3);

    }

    @Override
    public void setUp() {
        // Reads the live orientation so the first layout matches the device rather than the
        // portrait default.
        orientation = getContext().getResources().getConfiguration().orientation;

        // Guards against building a second presenter and a second bus subscription when setUp runs
        // again.
        if (presenter == null) {
            // bindView calls back setPresenter, so the presenter field is set before the next line
            // uses it.
            new FilesCategoryPresenter(getContext()).bindView(this);

            presenter.subscribeEvent(Event.class, new Action1<Event>() {
                @Override
                public void call(Event event) {
                    handleEvent(event);
                }
            });
        }
        // Needs presenter to be set, since the first inflation of a stub calls presenter.stop().
        updateLayoutForOrientation();
    }
}
