/*
 * Hosts a stack of ToolkitContentView screens inside one content container of a single activity.
 * The static starters put a layout id into the intent; onCreate builds the shell layout, listens
 * for children added to the container, and inflates the requested layout through the overridden
 * setContentView. Each child added is pushed on the stack and given its title and setUp. A back
 * press lets the top view consume it, slides the top view away and restores the next view's title,
 * or finishes the activity when one view remains. Pause and resume reach every stacked view, while
 * activity results and configuration changes reach only the top view.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.armorfly.premium.R;
import com.drarivik.android.app.CustomActivity;
import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.view.impl.KTitle;

import java.util.HashMap;
import java.util.Stack;

public class ToolkitActivity extends CustomActivity implements ViewGroup.OnHierarchyChangeListener {
    private KTitle title;
    private ViewGroup contentContainer;
    /**
     * Views in the order they were added, with the visible one on top; pushed in onChildViewAdded
     * and popped in onBackPressed, never in onChildViewRemoved.
     */
    private Stack<ToolkitContentView> contentViews = new Stack<>();
    /**
     * Intent extra key for the layout resource to show; onCreate throws if it is absent.
     */
    static public String EXTRA_LAYOUT_ID = "LAYOUT_ID";
    /**
     * Stays true until onCreate compares the requested layout with the settings layout.
     */
    private boolean settingLayout = true;

    /**
     * Passing -1 as the request code selects a plain start with no result.
     */
    public static void startToolkit(Activity context, int layoutId) {
        startToolkit(context, layoutId, null, -1);
    }

    public static void startToolkitForResult(Activity context, int requestCode, int layoutId) {
        startToolkit(context, layoutId, null, requestCode);
    }

    /**
     * A reqCode of -1 uses startActivity and any other value uses startActivityForResult. The
     * extras are copied before the layout id, so a LAYOUT_ID entry in extras is overwritten. A
     * missing activity is ignored, but the slide transition is still applied.
     */
    public static void startToolkit(Activity context, int layoutId, Bundle extras, int reqCode) {
        Intent linkIntent = new Intent(context, ToolkitActivity.class);
        if (null != extras) {
            linkIntent.putExtras(extras);
        }
        linkIntent.putExtra(EXTRA_LAYOUT_ID, layoutId);
        try {
            if (-1 == reqCode) {
                context.startActivity(linkIntent);
            } else {
                context.startActivityForResult(linkIntent, reqCode);
            }
        } catch (ActivityNotFoundException e) {
        }
        context.overridePendingTransition(R.anim.kui_activity_right_in, R.anim.kui_activity_left_out);

    }
    /**
     * Context version for callers without an Activity: no extras, no result and no transition
     * override.
     */
    public static void startToolkit(Context context, int layoutId) {
        Intent linkIntent = new Intent(context, ToolkitActivity.class);
        linkIntent.putExtra(EXTRA_LAYOUT_ID, layoutId);
        try {
            context.startActivity(linkIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public boolean isSettingLayout() {
        return settingLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the top view receives the result; views beneath it are not told.
        ToolkitContentView view = contentViews.peek();
        view.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        try{
            // The size is read before any pop. Example: with two views the top is popped,
            // numOfView is still 2, so the else branch calls onNavigateBack on the newly exposed
            // view to restore its title.
            int numOfView = contentViews.size();
            if(numOfView > 1){
                ToolkitContentView currentContent = contentViews.peek();
                if (currentContent.handleBackPressed()) {
                    return;
                }
                final ToolkitContentView childView = contentViews.pop();
                Animation out =  AnimationUtils.loadAnimation( childView.getContext() , R.anim.kui_activity_right_out );
                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view leaves the container and is destroyed only when the slide-out
                        // animation ends, so it stays visible while it animates.
                        contentContainer.removeView(childView);
                        childView.onDestroy();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                childView.startAnimation(out);
            }

            // With exactly one view, that view may still consume the press; otherwise it is
            // destroyed and the activity itself goes back with a reverse transition.
            if(numOfView == 1){
                if (contentViews.peek().handleBackPressed()) {
                    return;
                }
                contentViews.peek().onDestroy();
                super.onBackPressed();
                overridePendingTransition(R.anim.kui_activity_left_in, R.anim.kui_activity_right_out);
            }else{
                contentViews.peek().onNavigateBack();
            }

        }catch(java.lang.Exception e){
            //just for crash
        }

    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // Every direct child of the content container must be a ToolkitContentView. Push, then
        // title, then setUp, so setUp runs with the view already on top and its title shown.
        if (child instanceof ToolkitContentView) {
            ToolkitContentView subView = (ToolkitContentView) child;
            contentViews.push(subView);
            subView.setTitle(this);
            subView.setUp();
        } else {
            throw new RuntimeException("Please setup ToolkitContentView the root view!");
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);  
        // Forwarded only to the top view.
        contentViews.peek() .onConfigurationChanged(newConfig);
        }   

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppRuntimeUtils.applyMeizuStatusBarFix(getWindow().getDecorView());
        super.setContentView(R.layout.kui_smart_activity);  
        ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.kui_smart_activity, null);
        super.setContentView(container);
        // The listener is registered here, before setContentView(layout) below, so the inflated
        // root triggers onChildViewAdded and is pushed.
        contentContainer = (ViewGroup) findViewById(R.id.activity_content);
        contentContainer.setOnHierarchyChangeListener(this);
        title = (KTitle) findViewById(R.id.k_title);

        boolean isNightMode = PrefSettingsModel.getInstance().isNightMode();
        // The mask is added as the last child of the shell root at full size, after the content
        // container, so it lies over the content.
        if (isNightMode) {
            // Add the night_mode_mask shadow
            View nightModeMask = new View(this);
            nightModeMask.setBackgroundColor(getResources().getColor(R.color.night_mode_mask));
            container.addView(nightModeMask, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // -1 is the default when the extra is missing.
        int layout = getIntent().getIntExtra(EXTRA_LAYOUT_ID, -1);
        if (-1 == layout) {
            throw new RuntimeException("Don't set up the layoutId");
        }
        settingLayout = (R.layout.setting_activity == layout);
        // Calls the overridden setContentView, which adds the layout into contentContainer rather
        // than replacing the window content.
        setContentView(layout);
	    //for search started from the notification bar
        if ("com.drarivik.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR".equals(getIntent().getAction())) {
		    HashMap<String,String> args1 = new HashMap<String, String>();
		    args1.put("action", "7");
		    args1.put("engine","0");
		    StatsReporter.reportEvent("cmbrowser_browsing_search", args1);
		}
        // Any broadcast with this action finishes this activity.
        IntentFilter finish = new IntentFilter();
        finish.addAction("ACTION_FINISH_ACTIVITY");
        registerReceiver(new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				ToolkitActivity.this.finish();
			}
        }, finish);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every stacked view is paused, not just the visible one, before the behaviour log is
        // flushed.
        for(ToolkitContentView view : contentViews) {
            view.onPause();
        }
        UserBehaviorLogManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for(ToolkitContentView view : contentViews) {
            view.onResume();
        }
    }


    /**
     * The layout is inflated without a parent and then added to the container, which fires
     * onChildViewAdded. The slide-in runs only when the container already had a child, so the
     * first screen appears without animation.
     */
    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View parent = inflater.inflate(layoutResID, null, false);
        contentContainer.addView(parent);
        if (contentContainer.getChildCount() > 1) {
            Animation animation = AnimationUtils
                            .loadAnimation(parent.getContext(), R.anim.kui_activity_right_in);
            parent.startAnimation(animation);
        }
    }

    @Override
    public void setTitle(int titleId) {
        title.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title.setTitle(title.toString());
    }
}
