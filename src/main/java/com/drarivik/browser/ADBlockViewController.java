/*
 * Controls a small banner that slides in after ads are blocked on a page and slides out again. The
 * banner view is inflated from a ViewStub on first use. onAdBlocked records block counts in
 * preferences and updates the banner's number, slideBanner shows or hides the banner, and a
 * handler hides it 5 seconds after a slide-in finishes. Shows are held back while a download popup
 * is visible and replayed when the popup hides or is dismissed. Tapping the banner opens
 * ADBlockActivity.
 */
package com.drarivik.browser;

import android.animation.Animator;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.stats.AdBlockStats;
import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.toolkit.DownloadPopup;

public class ADBlockViewController implements View.OnClickListener {
	private MainController mainController;
    private TextView countView;
    private View layout;
    private View rootView;
    /**
     * The slide-out animator, kept so that a later show can cancel a slide-out still running.
     */
    private ViewPropertyAnimator pendingAnimator;

    private boolean downloadPopupShowing = false;
    /**
     * Set when a show was requested but not performed; the popup callbacks replay it.
     */
    private boolean pendingShow = false;
    /**
     * True only while the slide-out animation is running.
     */
    private boolean animating = false;
    /**
     * With allowShow false or skipNextShow true, the next showBanner or slideBanner call returns
     * early and resets both flags, whether it is a show or a hide, so each suppression lasts
     * exactly one call.
     */
    private boolean allowShow = true;
    private boolean skipNextShow = false;
    /**
     * URL of the page that last reported blocked ads; shows are limited to that page.
     */
    private String targetUrl;

    /**
     * Any message hides the banner, but only if it is still visible, so a banner already hidden by
     * a tap is left alone.
     */
    private Handler hideHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (rootView != null && rootView.getVisibility() == View.VISIBLE){
                slideBanner(false);
            }
        }
    };

    public ADBlockViewController(MainController controller){
		mainController = controller;
		// onHide and onDismiss replay a deferred show. onTimeout only clears the popup flag and
		// drops nothing, so pendingShow waits for the next hide or dismiss.
		DownloadPopup.setDownloadPopupVisibilityCallback(new DownloadPopup.DownloadPopupVisibilityCallback() {

            @Override
            public void onHide() {
                downloadPopupShowing = false;
                if(pendingShow){
                   showBanner();
                }
            }

            @Override
            public void onDismiss() {
                downloadPopupShowing = false;
                if(pendingShow){
                    showBanner();
                }
            }

            @Override
            public void onTimeout() {
                downloadPopupShowing = false;
            }

            @Override
            public void onShow() {
                downloadPopupShowing = true;
            }
        });
	}
    
    /**
     * Replays a deferred show for the popup callbacks. It runs the same checks and slide-in as
     * slideBanner, but it does not look at downloadPopupShowing and does not clear pendingShow.
     */
    private void showBanner(){
        if (!isUrlMatched()){
            return;
        }
        ensureViewInflated();
        if(!allowShow || skipNextShow){
            allowShow = true;
        	skipNextShow = false;
        	return;
        }
        if(!PrefSettingsModel.getInstance().isAdBlockOpen()
                || !PrefSettingsModel.getInstance().isAdBlockWidgetBubble()){
            return;
        }
        // Cancels a slide-out that is still running before the root view is made visible. The
        // slide-out's cancel listener sets the root view invisible, so the setVisibility call that
        // follows must come after it.
        if(pendingAnimator != null && animating){
            pendingAnimator.cancel();
        }
        ViewPropertyAnimator propertyAnimator = layout.animate();
        propertyAnimator.setDuration(200);
        rootView.setVisibility(View.VISIBLE);
        // Translation is absolute: -72 dp is the shown position and 72 dp is the hidden one.
        propertyAnimator.translationX(ScreenMetrics.dpToPx(-72));
        propertyAnimator.setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a completed slide-in starts the 5 second hide timer.
                scheduleHide();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
    }

    /**
     * Inflates the ViewStub once; after that rootView is non-null and later calls do nothing. When
     * the stub is not found, the views are simply looked up.
     */
    private void ensureViewInflated() {
        if (rootView == null) {
            BrowserRootView root = mainController.getRootView();
            ViewStub stub = (ViewStub) root.findViewById(R.id.vs_adblock_root_view);
            if (stub != null) {
                stub.inflate();
            }
            rootView = root.findViewById(R.id.adblock_root_view);
            countView = (TextView) root.findViewById(R.id.adblock_count);
            layout = root.findViewById(R.id.adblock_layout);
            layout.setOnClickListener(this);
        }
    }
	
	/**
	 * Returns true when there is no current web view to compare against or no target URL yet;
	 * otherwise the current page must equal the URL last passed to onAdBlocked.
	 */
	private boolean isUrlMatched(){
        if (mainController == null || mainController.getTabController() == null
                || mainController.getTabController().getCurrentTab() == null
                || mainController.getTabController().getCurrentTab().getWebView() == null) {
            return true;
        }

        String currentUrl = mainController.getTabController().getCurrentTab().getWebView().getUrl();
        return targetUrl == null || targetUrl.equals(currentUrl);
    }
	
	/**
	 * Removing pending messages first restarts the timer, so repeated shows hide 5 seconds after
	 * the last one.
	 */
	private void scheduleHide(){
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, 5000);
    }

	/**
	 * Records one page's blocked ads: preCount is added to the total and to today's count, and one
	 * filtered page is added. For example, preCount 6 raises both counters by 6 and the page count
	 * by 1. Counters change only while blocking is on, and an expired counting period is restarted
	 * first. Updates the banner text but does not show the banner.
	 */
	public void onAdBlocked(int preCount, String preUrl, String url){
        // Stored before the match test so that later show calls compare against this URL.
        this.targetUrl = url;
		if(!isUrlMatched()){
			return;
		}

		ensureViewInflated();
        PrefSettingsModel prefSettings = PrefSettingsModel.getInstance();
        if(prefSettings.isAdBlockOpen()){
            if(prefSettings.isAdblockCountExpired()){
                prefSettings.removePref("start_count_adblock_time");
                prefSettings.saveStartCountAdblockTime();
                prefSettings.removePref("today_adblock_count");
                prefSettings.removePref("today_filtered_pages");
            }
            prefSettings.addAdblockTotal(preCount);
            prefSettings.addTodayAdblockCount(preCount);
            prefSettings.addTodayFilteredPages(1);

            countView.setText(String.valueOf(preCount));
            AdBlockStats.reportAdBlock(AdBlockStats.ACTION_1,
            		AdBlockStats.ACTION_0, preCount, preUrl);
        }
	}

	@Override
	public void onClick(View v) {
		slideBanner(false);
		AdBlockStats.reportAdBlock(AdBlockStats.ACTION_2,
				AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, "");
		Intent intent = new Intent(mainController.getActivity(), ADBlockActivity.class);
		mainController.getActivity().startActivity(intent);
	}

    /**
     * Passing false suppresses exactly one later show or hide call.
     */
    public void setAllowShow(boolean show){
        allowShow = show;
    }

	public boolean isShowing(){
		if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	public void slideBanner(boolean isShow) {

        // Only shows are limited by URL; a hide always goes ahead.
        if(isShow && !isUrlMatched()) {
            return;
        }
        ensureViewInflated();

        if(!allowShow || skipNextShow){
            allowShow = true;
            skipNextShow = false;
            return;
        }

        // A show request is remembered until it is performed; a hide request clears it.
        pendingShow = isShow;

        // When the popup is visible or either preference is off, a show request falls through to
        // the slide-out branch while pendingShow stays true for the popup callbacks.
        if(!downloadPopupShowing && isShow && PrefSettingsModel.getInstance().isAdBlockOpen()
                && PrefSettingsModel.getInstance().isAdBlockWidgetBubble()) {

            if(pendingAnimator != null && animating){
                pendingAnimator.cancel();
            }
            pendingShow = false;
            ViewPropertyAnimator propertyAnimator = layout.animate();
            propertyAnimator.setDuration(200);
            rootView.setVisibility(View.VISIBLE);
            propertyAnimator.translationX(ScreenMetrics.dpToPx(-72));
            propertyAnimator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    scheduleHide();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
        } else {

            // Kept in pendingAnimator so that a later show can cancel it; both its end and cancel
            // listeners leave the root view invisible.
            pendingAnimator = layout.animate();
            pendingAnimator.setDuration(200);
            pendingAnimator.translationX(ScreenMetrics.dpToPx(72));
            pendingAnimator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
	                animating = false;
	                rootView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animating = false;
                    rootView.setVisibility(View.INVISIBLE);
                }
            });

        }
	}
}
