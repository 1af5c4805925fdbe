/*
 * Holds two tabs in a pager, a download status page and a files page, and passes lifecycle, back
 * and navigation calls on to the page views. setUp builds the pager, tab listener, lock protection
 * controller and media receiver once, while adapter is still null. The adapter sets up each page
 * as it is created and records it in contentViews, which onDestroy walks. handleActivityResult,
 * onPause and onResume share resultPending, so the default resume is skipped once after request 35
 * returns without closing the screen.
 */
package com.drarivik.toolkit.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.armorfly.premium.R;
import com.drarivik.browser.password.AppLockChangePasswordActivity;
import com.drarivik.browser.stats.FileManagerStats;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.browser.view.LockProtectionController;
import com.drarivik.browser.view.LockProtectionDialog;
import com.drarivik.browser.view.LockTitleIcon;
import com.drarivik.browser.widget.tablayout.CustomViewPager;
import com.drarivik.browser.widget.tablayout.TabLayout;
import com.drarivik.browser.widget.tablayout.TabPagerAdapterBase;
import com.drarivik.browser.widget.tablayout.TabPagerBuilder;
import com.drarivik.toolkit.ToolkitContentView;
import com.drarivik.toolkit.filesmanager.rxbus.RxBus;
import com.drarivik.toolkit.filesmanager.rxbus.event.Event;

import java.util.ArrayList;
import java.util.Iterator;

public class DownloadsFilesView extends ToolkitContentView {
    private TabPagerAdapter adapter;
    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    /**
     * The pages the adapter has created and not yet destroyed: added in instantiateItem, removed
     * in destroyItem, destroyed in onDestroy.
     */
    private ArrayList<ToolkitContentView> contentViews = new ArrayList<>();
    /**
     * 0 is the status tab and 1 the files tab; stats report 3 for 0 and 4 for any other value.
     */
    private int currentPage = 0;
    /**
     * Set when request 35 returns any result other than 4097, and cleared on pause, so it covers
     * only the resume that follows the result.
     */
    private boolean resultPending = false;
    private LockProtectionController lockProtectionController;
    // Notifies the file views when external storage is mounted or removed
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These three actions match the filter built in setUp; every file view listening on
            // RxBus gets Event(4).
            if ("android.intent.action.MEDIA_UNMOUNTED".equals(action) || "android.intent.action.MEDIA_REMOVED".equals(action) || "android.intent.action.MEDIA_MOUNTED".equals(action)) {
                RxBus.getInstance().post(new Event(4));
            }
        }
    };

    public DownloadsFilesView(Context context) {
        this(context, null);
    }

    public DownloadsFilesView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public DownloadsFilesView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    private void selectTab(int position) {
        // currentPage still holds the old tab here, so previousView is the page being left and
        // gets onActivated; the newly selected page then sets the activity title and runs setUp
        // again.
        View previousView = this.adapter.getPageView(this.currentPage);
        if (previousView != null && (previousView instanceof ToolkitContentView)) {
            ((ToolkitContentView) previousView).onActivated();
        }
        View selectedView = this.adapter.getPageView(position);
        if (selectedView instanceof ToolkitContentView) {
            ((ToolkitContentView) selectedView).setTitle((Activity) getContext());
            ((ToolkitContentView) selectedView).setUp();
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        super.handleActivityResult(requestCode, resultCode, intent);
        if (requestCode == 35) {
            // Result 4097 makes the window transparent and finishes the activity; any other code
            // keeps the screen and skips the next default resume.
            if (resultCode == 4097) {
                setWindowTransparent(0.0f);
                ((Activity) getContext()).finish();
            } else {
                this.resultPending = true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.resultPending = false;
    }

    @Override
    public void onDestroy() {
        if (this.mediaReceiver != null) {
            // Unregisters the receiver registered in setUp, then destroys each page still in
            // contentViews before the superclass cleanup.
            getContext().unregisterReceiver(this.mediaReceiver);
        }
        Iterator<ToolkitContentView> it = this.contentViews.iterator();
        while (it.hasNext()) {
            it.next().onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        View view = this.adapter.getPageView(this.viewPager.getCurrentItem());
        // Back goes to the visible page first; the superclass handles it only when that page is
        // not a ToolkitContentView.
        if (view instanceof ToolkitContentView) {
            return ((ToolkitContentView) view).handleBackPressed();
        }
        return super.handleBackPressed();
    }

    @Override
    public void onResume() {
        // Skip the default resume handling right after returning from the request-35 activity
        if (!this.resultPending) {
            super.onResume();
        }
        // The controller is null until setUp runs, so it is checked before hideAll.
        if (BrowserModeUtil.isLockPasswordSet() && this.lockProtectionController != null) {
            this.lockProtectionController.hideAll();
        }
        // Source 1 is reported with 3 for the status tab and 4 for the files tab.
        FileManagerStats.reportFileManagerSource((byte) 1, this.currentPage == 0 ? (byte) 3 : (byte) 4);
    }

    @Override
    public void onNavigateBack() {
        View view = this.adapter.getPageView(this.viewPager.getCurrentItem());
        if (view instanceof ToolkitContentView) {
            ((ToolkitContentView) view).onNavigateBack();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.lockProtectionController != null) {
            this.lockProtectionController.hideTip();
        }
    }

    @Override
    public void setTitle(Activity activity) {
    }

    @Override
    public void setUp() {
        // The adapter check makes this block run once per view; later setUp calls only set request
        // code 27 again.
        if (this.adapter == null) {
            this.viewPager = (CustomViewPager) findViewById(R.id.downloads_files_pager);
            this.tabLayout = (TabLayout) findViewById(R.id.downloads_files_tab);
            // Tab order fixes the page indexes used everywhere else: status
            // (download_manager_fragment) is 0, files (files_category_layout) is 1.
            this.adapter = new TabPagerAdapter(TabPagerBuilder.with(getContext()).add(getResources().getText(R.string.s_label_status), R.layout.download_manager_fragment).add(getResources().getText(R.string.s_label_files), R.layout.files_category_layout).build());
            this.viewPager.setAdapter(this.adapter);
            this.tabLayout.setViewPager(this.viewPager);
            this.tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    DownloadsFilesView.this.selectTab(position);
                    // Updated after selectTab because selectTab needs the previous value to find
                    // the page being left.
                    DownloadsFilesView.this.currentPage = position;
                    FileManagerStats.reportFileManagerSource((byte) 1, DownloadsFilesView.this.currentPage == 0 ? (byte) 3 : (byte) 4);
                }
            });
            // The lock icon is looked up in the activity, the lock dialog in this view, and the
            // string key is passed to the controller unchanged.
            this.lockProtectionController = new LockProtectionController("download_lock_wizard_showed", (LockTitleIcon) ((Activity) getContext()).findViewById(R.id.action_lock), (LockProtectionDialog) findViewById(R.id.lock_protection), new LockProtectionController.OnClickListener() {
                @Override
                public void onAction() {
                    // No lock password yet: let the user create one first
                    if (!BrowserModeUtil.isLockPasswordSet()) {
                        // The password screen is started with request code 22; the stats report
                        // runs whether or not a password exists.
                        Intent intent = new Intent(DownloadsFilesView.this.getContext(), AppLockChangePasswordActivity.class);
                        ((Activity) DownloadsFilesView.this.getContext()).startActivityForResult(intent, 22);
                    }
                    FileManagerStats.reportFileManagerSource((byte) 7, DownloadsFilesView.this.currentPage == 0 ? (byte) 3 : (byte) 4);
                }
            });
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
            intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
            // Media broadcasts carry a file data URI, so without this scheme the filter would not
            // match them.
            intentFilter.addDataScheme("file");
            getContext().registerReceiver(this.mediaReceiver, intentFilter);
        }
        setRequestCode(27);
    }

    private class TabPagerAdapter extends TabPagerAdapterBase {
        public TabPagerAdapter(TabPagerBuilder tabPagerBuilder) {
            super(tabPagerBuilder);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Page 0 sets the activity title as it is created; other pages set theirs only when
            // selected through selectTab.
            View view = (View) super.instantiateItem(container, position);
            if (view instanceof ToolkitContentView) {
                if (position == 0) {
                    ((ToolkitContentView) view).setTitle((Activity) DownloadsFilesView.this.getContext());
                }
                ((ToolkitContentView) view).setUp();
                DownloadsFilesView.this.contentViews.add((ToolkitContentView) view);
            }
            // The status page gets the shared lock controller that onResume and
            // onConfigurationChanged also use.
            if (view instanceof DownloadManagerView) {
                ((DownloadManagerView) view).setLockProtectionController(DownloadsFilesView.this.lockProtectionController);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof ToolkitContentView) {
                // Keeps contentViews in step with the pager, so onDestroy reaches only pages the
                // pager still holds.
                DownloadsFilesView.this.contentViews.remove(object);
            }
            super.destroyItem(container, position, object);
        }
    }
}
