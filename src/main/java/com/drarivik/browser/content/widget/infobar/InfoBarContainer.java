/*
 * Holds a queue of info bars for one parent view and shows one bar at a time, animating the change
 * when the shown bar is replaced. addInfoBar and removeInfoBar must run on the main thread. They
 * feed a priority queue ordered by sort order, and showNextInfoBar polls the next bar, attaches
 * its view invisibly, notifies its show listener and hands both views to animateSwap. A new bar is
 * shown at once only when no bar is current; otherwise it waits until the current one is removed.
 * SecuritySiteTip bars slide in and out at the top edge, and every other type does so at the
 * bottom.
 */
package com.drarivik.browser.content.widget.infobar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.drarivik.browser.WebTab;
import com.drarivik.browser.utils.Logger;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

public class InfoBarContainer extends LinearLayout {

    private WebTab tab;

    private ViewGroup parentView;

    private boolean showAtTop;
    private final Context context;

    /**
     * A higher getSortOrder comes out first. For orders 5 and 2 the comparator returns -1 for (5,
     * 2), so poll yields the bar with order 5. Bars with equal orders come out in no set order,
     * and 11 is only the starting capacity.
     */
    private Queue<InfoBar> pendingInfoBars = new PriorityQueue<InfoBar>(11, new Comparator() {

        public int compareByPriority(InfoBar o1, InfoBar o2) {
            if (o1.getSortOrder() > o2.getSortOrder()) {
                return -1;
            } else if (o1.getSortOrder() < o2.getSortOrder()){
                return 1;
            } else {
                return 0;
            }
        }
        @Override
        public int compare(Object o1, Object o2) {
            return compareByPriority((InfoBar)o1, (InfoBar)o2);
        }
    });

    /**
     * The bar whose view is on screen or animating in. It becomes null when the queue runs empty,
     * which lets the next addInfoBar show its bar at once.
     */
    private InfoBar currentInfoBar;

    /**
     * While true, addInfoBar and removeInfoBar refuse every bar and return false.
     */
    private boolean destroyed = false;

    public InfoBarContainer(Context context, ViewGroup parentView, boolean showAtTop){
        super(context);
        this.showAtTop = showAtTop;
        this.parentView = parentView;
        this.context = context;
        tab = null;
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Removes oldView and brings in newView, each with a 200 ms slide and fade. The exit direction
     * follows type, which is the old bar's type, while the entry direction follows currentInfoBar,
     * so the caller must set currentInfoBar to the new bar before calling.
     */
    private void animateSwap(final View newView, final View oldView, final InfoBar.InfoBarType type) {
        if (newView == null && oldView == null) {
            return;
        }

        // Slides newView down from one view height above its place. For a height of 120 px,
        // translationY runs from -120 to 0 while alpha goes from 0 to 1.
        final Runnable showFromTop = new Runnable() {

            public void run() {
                if (newView != null) {
                    newView.setVisibility(View.VISIBLE);
                    AnimatorSet setAnim = new AnimatorSet();
                    Animator slideAnim = ObjectAnimator.ofFloat(newView, "translationY",
                            new float[]{newView.getHeight() * -1, 0});
                    slideAnim.setDuration(200);
                    Animator alphaAnim = ObjectAnimator.ofFloat(newView, "alpha",
                            new float[]{0, 1});
                    alphaAnim.setDuration(200);
                    setAnim.playTogether(slideAnim, alphaAnim);
                    setAnim.addListener(new Animator.AnimatorListener() {

                        public void onAnimationStart(Animator animation) {
                        }

                        public void onAnimationRepeat(Animator animation) {
                        }

                        // Resetting on both end and cancel leaves the view fully shown at its
                        // place even if the animation is cut short.
                        public void onAnimationEnd(Animator animation) {
                            newView.setAlpha(1.0f);
                            newView.setTranslationY(0);
                        }

                        public void onAnimationCancel(Animator animation) {
                            newView.setAlpha(1.0f);
                            newView.setTranslationY(0);
                        }
                    });
                    setAnim.start();
                }
            }
        };

        final Runnable showFromBottom = new Runnable() {

            public void run() {
                // The view may already have been taken out of the container before this runs, and
                // its start offset needs the parent's height.
                if (newView == null || newView.getParent() == null) {
                    return;
                }
                newView.setVisibility(View.VISIBLE);
                AnimatorSet setAnim = new AnimatorSet();
                // Starts one full container height below its place, so the bar rises from the
                // container's bottom edge.
                Animator slideAnim = ObjectAnimator.ofFloat(newView, "translationY",
                        new float[]{((ViewGroup) newView.getParent()).getHeight(), 0});
                slideAnim.setDuration(200);
                Animator alphaAnim = ObjectAnimator.ofFloat(newView, "alpha",
                        new float[]{0, 1});
                alphaAnim.setDuration(200);
                setAnim.playTogether(slideAnim, alphaAnim);
                setAnim.addListener(new Animator.AnimatorListener() {

                    public void onAnimationStart(Animator animation) {
                    }

                    public void onAnimationRepeat(Animator animation) {
                    }

                    public void onAnimationEnd(Animator animation) {
                        newView.setAlpha(1.0f);
                        newView.setTranslationY(0);
                    }

                    public void onAnimationCancel(Animator animation) {
                        newView.setAlpha(1.0f);
                        newView.setTranslationY(0);
                    }
                });
                setAnim.start();
            }
        };

        // With no old view to remove, the entry animation is posted to run after the current call
        // returns rather than at once, which gives the freshly added view a chance to be laid out
        // before its height is read.
        if (oldView == null) {
            if (currentInfoBar != null) {
                if (currentInfoBar.getType() == InfoBar.InfoBarType.SecuritySiteTip) {
                    post(showFromTop);
                } else {
                    post(showFromBottom);
                }

            }
        } else {
            AnimatorSet setAnim = new AnimatorSet();
            Animator slideAnim;
            // A SecuritySiteTip leaves upward by its own height, and any other bar drops down by
            // the container's height.
            if (type == InfoBar.InfoBarType.SecuritySiteTip) {
                slideAnim = ObjectAnimator.ofFloat(oldView, "translationY",
                        new float[]{0, oldView.getHeight() * -1});
            } else {
                slideAnim = ObjectAnimator.ofFloat(oldView, "translationY",
                        new float[]{0, ((ViewGroup) oldView.getParent()).getHeight()});
            }
            slideAnim.setDuration(200);

            Animator alphaAnim = ObjectAnimator.ofFloat(oldView, "alpha",
                    new float[]{1, 0});
            alphaAnim.setDuration(200);
            setAnim.playTogether(slideAnim, alphaAnim);
            setAnim.addListener(new Animator.AnimatorListener() {

                public void onAnimationStart(Animator animation) {}
                public void onAnimationRepeat(Animator animation) {}
                // The next bar appears only after the old view has been removed, whether the exit
                // animation ends or is cancelled.
                public void onAnimationEnd(Animator animation) {
                    removeView(oldView);
                    if (currentInfoBar != null) {
                        if (currentInfoBar.getType() == InfoBar.InfoBarType.SecuritySiteTip) {
                            showFromTop.run();
                        } else {
                            showFromBottom.run();
                        }
                    }
                }
                public void onAnimationCancel(Animator animation) {
                    removeView(oldView);
                    if (currentInfoBar != null) {
                        if (currentInfoBar.getType() == InfoBar.InfoBarType.SecuritySiteTip) {
                            showFromTop.run();
                        } else {
                            showFromBottom.run();
                        }
                    }
                }
            });
            setAnim.start();
        }
    }

    /**
     * Does nothing without a parent view, leaving currentInfoBar and the queue untouched.
     */
    private void showNextInfoBar() {
        if (parentView == null){
            return;
        }

        // The container attaches itself to the parent only when it first shows a bar.
        if (parentView.indexOfChild(this) == -1) {
            parentView.addView(this);
        }

        InfoBar oldInfo = currentInfoBar;
        InfoBar newInfo = pendingInfoBars.poll();

        // The old view counts only if it is still a child of this container; otherwise there is
        // nothing to animate out.
        View oldView = null;
        if (oldInfo != null && oldInfo.getView(context) != null &&
                indexOfChild(oldInfo.getView(context)) >= 0) {
            oldView = oldInfo.getView(context);
        }

        View newView = null;
        if (newInfo != null && newInfo.getView(context) != null) {
            newView = newInfo.getView(context);
            addView(newView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            // Kept invisible until the entry animation in animateSwap makes it visible, so it
            // never appears at its final place before sliding in.
            newView.setVisibility(View.INVISIBLE);
            // Notify the infobar's show listener.
            if (newInfo.getShowListener() != null) {
                newInfo.getShowListener().onShow(newInfo, showAtTop);
            }
        }
        // Set before animateSwap because the entry direction there is read from currentInfoBar.
        // With an empty queue it becomes null and the old bar simply leaves.
        currentInfoBar = newInfo;

        InfoBar.InfoBarType oldType = null;
        if (oldInfo != null) {
            oldType = oldInfo.getType();
        }
        animateSwap(newView, oldView, oldType);
    }

    public void dismissByTag(String tag) {
        // Matches are gathered first and dismissed in a second loop, so any change dismiss makes
        // to the queue does not happen while the queue is being iterated.
        List<InfoBar> infos = new LinkedList<InfoBar>();
        for (InfoBar info : pendingInfoBars) {
            if (info.shouldShow(tag)) {
                infos.add(info);
            }
        }

        for (InfoBar info : infos) {
            info.dismiss();
        }

        if (currentInfoBar != null && currentInfoBar.shouldShow(tag)) {
            //夜间模式Infobar，不允许从外部删除
            if(currentInfoBar.getType() != InfoBar.InfoBarType.NightMode) {
                currentInfoBar.dismiss();
            }
        }
    }

    public boolean hasCurrentInfoBar() {
        return currentInfoBar != null;
    }

    /**
     * Check if a pending infobar has the given type.
     */
    public boolean hasInfoBarOfType(InfoBar.InfoBarType type) {
        for (InfoBar info : pendingInfoBars) {
            if (info.getType() == type) return true;
        }
        return false;
    }

    /**
     * Returns false and does nothing for a null bar, after destruction, or when called off the
     * main thread. The bar is given this container before it is queued, and if a bar is already
     * current, this one waits in the queue until that one is removed.
     */
    public boolean addInfoBar(InfoBar infoBar) {
        if (infoBar == null || destroyed) {
            return false;
        }
        if(Looper.myLooper() != Looper.getMainLooper()){
            Logger.log("InfoBarContainerNew", "addInfoBar should execute in main thread");
            return false;
        }

        infoBar.setContainer(this);
        pendingInfoBars.add(infoBar);
        if (currentInfoBar == null) {
            showNextInfoBar();
        }

        return true;
    }

    public boolean isDestroyed(){
    	return destroyed;
    }

    /**
     * A bar that is still waiting is only taken out of the queue, with no visible change. Only
     * removing the current bar advances to the next one. The result is true whenever the call
     * passes its checks, even if the bar was found nowhere.
     */
    public boolean removeInfoBar(InfoBar infoBar) {
        if (infoBar == null || destroyed) {
            return false;
        }
        if(Looper.myLooper() != Looper.getMainLooper()){
            Logger.log("InfoBarContainerNew", "removeInfoBar should execute in main thread");
            return false;
        }

        if (pendingInfoBars.remove(infoBar) == false) {
            if (currentInfoBar == infoBar) {
                showNextInfoBar();
            }
        }
        return true;
    }

    public InfoBar getCurrentInfoBar() {
        return currentInfoBar;
    }
    public WebTab getTab(){
    	return tab;
    }
}
