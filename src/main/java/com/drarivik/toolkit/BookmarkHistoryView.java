/*
 * Hosts bookmarks and history as two tabs of a CustomViewPager driven by a TabLayout.
 * TabPagerAdapterBase inflates the pages from the builder's layouts. This adapter sets up each
 * page that is a ToolkitContentView and keeps it in childViews until the pager destroys it, so
 * onDestroy reaches only live pages. Back presses and returns to this screen go to the page in
 * view. A LockProtectionController links the activity's lock icon and this view's lock dialog, is
 * handed to the bookmark page, and is hidden on resume while the mode is enabled.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.armorfly.premium.R;
import com.drarivik.browser.password.AppLockChangePasswordActivity;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.browser.view.LockProtectionController;
import com.drarivik.browser.view.LockProtectionDialog;
import com.drarivik.browser.view.LockTitleIcon;
import com.drarivik.browser.view.draggrid.DragGridViewController;
import com.drarivik.browser.widget.tablayout.CustomViewPager;
import com.drarivik.browser.widget.tablayout.TabLayout;
import com.drarivik.browser.widget.tablayout.TabPagerAdapterBase;
import com.drarivik.browser.widget.tablayout.TabPagerBuilder;

import java.util.ArrayList;

public class BookmarkHistoryView extends ToolkitContentView {
    private CustomViewPager pager;
    private TabLayout tabLayout;
    private TabPagerAdapter adapter;
    private ArrayList<ToolkitContentView> childViews = new ArrayList<ToolkitContentView>();
    private LockProtectionController lockController2;

    public BookmarkHistoryView(Context context) {
        this(context, null);
    }

    public BookmarkHistoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookmarkHistoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called on each page selection. The page sets the activity title and runs setUp again,
     * although instantiateItem already ran it, so a page's setUp has to cope with repeated calls.
     */
    private void initPage(int index) {
        View view = adapter.getPageView(index);
        if (view instanceof ToolkitContentView) {

            ((ToolkitContentView) view).setTitle((Activity) getContext());
            ((ToolkitContentView) view).setUp();
        }
    }

    @Override
    public void onDestroy() {
        // Forwards destruction to every page still tracked, then lets the base class finish.
        for (ToolkitContentView temp : childViews) {
            temp.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        // The current page decides first and its answer is returned as is. Only a page that is not
        // a ToolkitContentView falls back to the default handling.
        View view = adapter.getPageView(pager.getCurrentItem());
        if (view instanceof ToolkitContentView) {
            return ((ToolkitContentView) view).handleBackPressed();
        }
        return super.handleBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (BrowserModeUtil.isModeEnabled()) {
            if (null != lockController2) {
                lockController2.hideAll();
            }
        }
    }

    @Override
    public void onNavigateBack() {
        View view = adapter.getPageView(pager.getCurrentItem());
        if (view instanceof ToolkitContentView) {
            ((ToolkitContentView) view).onNavigateBack();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The controller is null until setUp creates it, so before then a configuration change
        // hides no tip.
        if (lockController2 != null)
            lockController2.hideTip();
    }

    /**
     * Left empty because the pages set the title: the first page at creation and every selected
     * page through initPage.
     */
    @Override
    public void setTitle(Activity activity) {
    }

    @Override
    public void setUp() {
        pager = (CustomViewPager) findViewById(R.id.bookmark_history_pager);
        tabLayout = (TabLayout) findViewById(R.id.bookmark_history_tab);

        TabPagerBuilder builder = TabPagerBuilder.with(getContext())
                .add(getResources().getText(R.string.menu_item_fav_his), R.layout.bookmark_view)
                .add(getResources().getText(R.string.title_history),
                        R.layout.activity_history_smartlist)
                .build();
        adapter = new TabPagerAdapter(builder);
        pager.setAdapter(adapter);

        // When lastOpenedType equals 1 the pager starts on the second tab, history. This is set
        // before the tab layout is attached to the pager.
        if ( DragGridViewController.lastOpenedType == 1 ) {
            pager.setCurrentItem(1);
        }
        tabLayout.setViewPager(pager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Each call to onPageSelected re-initialises that page through initPage.
            @Override
            public void onPageSelected(int position) {
                initPage(position);
            }
        });

        LockProtectionDialog dialog = (LockProtectionDialog) findViewById(R.id.lock_protection);
        LockTitleIcon icon = (LockTitleIcon) ((Activity) getContext()).findViewById(R.id.action_lock);
        // The icon is looked up in the activity, not in this view. The action opens the
        // password-change screen with request code 22, and only while the mode is not enabled.
        lockController2 = new LockProtectionController("bookmark_lock_wizard_showed", icon, dialog,
                new LockProtectionController.OnClickListener() {
            @Override
            public void onAction() {

                if(!BrowserModeUtil.isModeEnabled()){
                    Intent intent = new Intent(getContext(), AppLockChangePasswordActivity.class);
                    ((Activity)getContext()).startActivityForResult(intent, 22);
                }
            }

        });

        setRequestCode(24);
    }

    private class TabPagerAdapter extends TabPagerAdapterBase {

        public TabPagerAdapter(TabPagerBuilder builder) {
            super(builder);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = (View) super.instantiateItem(container, position);
            if (view instanceof ToolkitContentView) {

                // Only the first page sets the title on creation; the other pages set it when
                // selected.
                if (position == 0) {
                    ((ToolkitContentView) view).setTitle((Activity) getContext());
                }
                ((ToolkitContentView) view).setUp();
                childViews.add((ToolkitContentView) view);
            }

            // Each bookmark page gets the controller held at the moment the page is instantiated.
            if (view instanceof BookmarkView) {
                ((BookmarkView) view).setLockProtectionController(lockController2);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof ToolkitContentView) {
                // Dropping the page from childViews keeps onDestroy from reaching a view the pager
                // has already removed.
                childViews.remove(object);
            }
            super.destroyItem(container, position, object);
        }
    }
}
