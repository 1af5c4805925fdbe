/*
 * RecyclerView's animate* calls only queue holders in pending lists; runPendingAnimations then
 * starts all of them at once, removals first, then moves, changes and additions, moving each
 * holder from its pending list to a running list. A running holder leaves its list only in its
 * listener's onAnimationEnd, which dispatches that holder's finished callback and then checks
 * whether all eight lists are empty to report that every animation is finished. endAnimation and
 * endAnimations cut work short: pending entries are reset and finished at once, and running ones
 * have their view animation cancelled.
 */
package com.drarivik.browser.ui.animation;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView item animator whose subclasses give the add and remove animations: prepareRemove
 * sets an item's start state before it animates in, animateRemoveSlide and animateAddSlide start
 * the animations (ending in SlideOutListener / SlideInListener). Moves and changes are animated
 * here; a change simply cross-fades.
 */
public abstract class BaseItemAnimator extends SimpleItemAnimator {

    protected Interpolator interpolator = new DecelerateInterpolator();

    /**
     * Holders queued since the last runPendingAnimations. endAnimation takes a holder out of these
     * and dispatches its finish, so a holder is never finished twice from here.
     */
    private final List<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<RecyclerView.ViewHolder>();
    private final List<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<RecyclerView.ViewHolder>();
    private final List<MoveInfo> pendingMoves = new ArrayList<MoveInfo>();
    private final List<RecyclerView.ViewHolder> pendingChanges = new ArrayList<RecyclerView.ViewHolder>();

    /**
     * Holders whose animation has started. Subclasses' SlideInListener and SlideOutListener take
     * entries off these two lists, and isRunning checks all eight lists.
     */
    protected final List<RecyclerView.ViewHolder> addAnimations = new ArrayList<RecyclerView.ViewHolder>();
    protected final List<RecyclerView.ViewHolder> removeAnimations = new ArrayList<RecyclerView.ViewHolder>();
    private final List<RecyclerView.ViewHolder> moveAnimations = new ArrayList<RecyclerView.ViewHolder>();
    private final List<RecyclerView.ViewHolder> changeAnimations = new ArrayList<RecyclerView.ViewHolder>();

    /**
     * A queued move. The from coordinates already include the translation the view had when the
     * move was asked for.
     */
    private static class MoveInfo {
        final RecyclerView.ViewHolder holder;
        final int fromX, fromY, toX, toY;

        MoveInfo(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
            this.holder = holder;
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }
    }

    public BaseItemAnimator() {
        // With change animations off, RecyclerView reuses a valid holder for a change, so
        // animateChange mostly sees the same holder as old and new and only dispatches its finish.
        setSupportsChangeAnimations(false);
    }

    /** Sets the start state of an item that is about to animate in. */
    protected void prepareRemove(RecyclerView.ViewHolder holder) {
    }

    protected abstract void animateRemoveSlide(RecyclerView.ViewHolder holder);

    protected abstract void animateAddSlide(RecyclerView.ViewHolder holder);

    protected long getRemoveDelay(RecyclerView.ViewHolder holder) {
        // Staggers removals by old position. Example: position 3 with a remove duration of 120
        // gives 3 * 120 / 4 = 90 ms. NO_POSITION (-1) gives 30 ms, because the result is taken as
        // an absolute value.
        return Math.abs(holder.getOldPosition() * getRemoveDuration() / 4);
    }

    protected long getAddDelay(RecyclerView.ViewHolder holder) {
        // Same stagger for additions by adapter position. Example: position 2 with an add duration
        // of 200 gives 100 ms.
        return Math.abs(holder.getAdapterPosition() * getAddDuration() / 4);
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        // Finishing any earlier work on the holder first keeps it from sitting twice in the
        // pending lists. Returning true makes RecyclerView call runPendingAnimations.
        endAnimation(holder);
        pendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        // The item's start state has to be set now, before the next layout draws it.
        prepareRemove(holder);
        pendingAdditions.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        // The current translation is read before endAnimation, which may reset it. A move then
        // starts from where the item is drawn. Example: fromX 100 with translation -20 gives fromX
        // 80.
        fromX += (int) ViewCompat.getTranslationX(view);
        fromY += (int) ViewCompat.getTranslationY(view);
        endAnimation(holder);
        // Continuing the example, toX 200 gives deltaX 120. Setting translationX to -120 keeps the
        // view at 80 after layout places it at 200, and the animation then runs the translation
        // back to 0.
        int deltaX = toX - fromX;
        int deltaY = toY - fromY;
        if (deltaX == 0 && deltaY == 0) {
            // Nothing to animate: the move is finished at once, and false tells RecyclerView no
            // pending work was added.
            dispatchMoveFinished(holder);
            return false;
        }
        if (deltaX != 0) {
            ViewCompat.setTranslationX(view, -deltaX);
        }
        if (deltaY != 0) {
            ViewCompat.setTranslationY(view, -deltaY);
        }
        pendingMoves.add(new MoveInfo(holder, fromX, fromY, toX, toY));
        return true;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
            int fromLeft, int fromTop, int toLeft, int toTop) {
        endAnimation(oldHolder);
        // Only a distinct new holder fades in, from alpha 0 up to 1. The old holder is finished
        // immediately either way.
        if (newHolder != null && newHolder != oldHolder) {
            endAnimation(newHolder);
            ViewCompat.setAlpha(newHolder.itemView, 0f);
            pendingChanges.add(newHolder);
        }
        dispatchChangeFinished(oldHolder, true);
        return newHolder != null && newHolder != oldHolder;
    }

    @Override
    public void runPendingAnimations() {
        // All pending animations start together. Any stagger comes only from the delays the
        // subclasses apply in their slide animations.
        for (RecyclerView.ViewHolder holder : pendingRemovals) {
            removeAnimations.add(holder);
            animateRemoveSlide(holder);
        }
        pendingRemovals.clear();
        for (final MoveInfo move : pendingMoves) {
            final RecyclerView.ViewHolder holder = move.holder;
            moveAnimations.add(holder);
            ViewCompat.animate(holder.itemView).translationX(0).translationY(0)
                    .setDuration(getMoveDuration()).setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationStart(View view) {
                            dispatchMoveStarting(holder);
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            // The view's animator is shared across animations, so the listener is
                            // cleared to keep this move's callbacks from firing for a later
                            // animation on the same view.
                            ViewCompat.animate(view).setListener(null);
                            moveAnimations.remove(holder);
                            dispatchMoveFinished(holder);
                            dispatchFinishedWhenDone();
                        }

                        @Override
                        public void onAnimationCancel(View view) {
                            // A cancelled move snaps to its laid-out position. The end callback
                            // still does the bookkeeping.
                            ViewCompat.setTranslationX(view, 0);
                            ViewCompat.setTranslationY(view, 0);
                        }
                    }).start();
        }
        pendingMoves.clear();
        for (final RecyclerView.ViewHolder holder : pendingChanges) {
            changeAnimations.add(holder);
            ViewCompat.animate(holder.itemView).alpha(1f).setDuration(getChangeDuration())
                    .setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationStart(View view) {
                            dispatchChangeStarting(holder, false);
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            ViewCompat.animate(view).setListener(null);
                            // Alpha is forced to 1 in case the fade stopped short.
                            ViewCompat.setAlpha(view, 1f);
                            changeAnimations.remove(holder);
                            dispatchChangeFinished(holder, false);
                            dispatchFinishedWhenDone();
                        }

                        @Override
                        public void onAnimationCancel(View view) {
                            ViewCompat.setAlpha(view, 1f);
                        }
                    }).start();
        }
        pendingChanges.clear();
        for (RecyclerView.ViewHolder holder : pendingAdditions) {
            addAnimations.add(holder);
            animateAddSlide(holder);
        }
        pendingAdditions.clear();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        // Cancelling stops a running animation on the view. Running holders stay in their lists
        // until their listener's end callback removes them.
        ViewCompat.animate(holder.itemView).cancel();
        if (pendingRemovals.remove(holder)) {
            ViewResetUtils.resetViewState(holder.itemView);
            dispatchRemoveFinished(holder);
        }
        if (pendingAdditions.remove(holder)) {
            ViewResetUtils.resetViewState(holder.itemView);
            dispatchAddFinished(holder);
        }
        // The loop runs backwards so removing by index skips no entry.
        for (int i = pendingMoves.size() - 1; i >= 0; i--) {
            if (pendingMoves.get(i).holder == holder) {
                ViewCompat.setTranslationX(holder.itemView, 0);
                ViewCompat.setTranslationY(holder.itemView, 0);
                pendingMoves.remove(i);
                dispatchMoveFinished(holder);
            }
        }
        if (pendingChanges.remove(holder)) {
            ViewCompat.setAlpha(holder.itemView, 1f);
            dispatchChangeFinished(holder, false);
        }
        // Called after every removal here, so the last finished holder triggers the overall
        // finish.
        dispatchFinishedWhenDone();
    }

    @Override
    public boolean isRunning() {
        return !pendingRemovals.isEmpty() || !pendingAdditions.isEmpty() || !pendingMoves.isEmpty()
                || !pendingChanges.isEmpty() || !addAnimations.isEmpty() || !removeAnimations.isEmpty()
                || !moveAnimations.isEmpty() || !changeAnimations.isEmpty();
    }

    @Override
    public void endAnimations() {
        // The holders are copied first because endAnimation changes the pending lists while the
        // loop runs over them.
        List<RecyclerView.ViewHolder> all = new ArrayList<RecyclerView.ViewHolder>(pendingRemovals);
        all.addAll(pendingAdditions);
        all.addAll(pendingChanges);
        for (MoveInfo move : pendingMoves) {
            all.add(move.holder);
        }
        all.addAll(addAnimations);
        all.addAll(removeAnimations);
        all.addAll(moveAnimations);
        all.addAll(changeAnimations);
        for (RecyclerView.ViewHolder holder : all) {
            endAnimation(holder);
        }
        // Finish is reported after every holder has been ended, whatever the running lists still
        // hold.
        dispatchAnimationsFinished();
    }

    /**
     * Reports the overall finish only once no pending or running holder remains in any list.
     */
    private void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    /**
     * Subclasses attach this listener to the animation started in animateRemoveSlide, so that the
     * holder's removal is dispatched and the holder leaves removeAnimations.
     */
    protected class SlideOutListener implements ViewPropertyAnimatorListener {
        private final RecyclerView.ViewHolder holder;

        public SlideOutListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(View view) {
            dispatchRemoveStarting(holder);
        }

        @Override
        public void onAnimationEnd(View view) {
            ViewCompat.animate(view).setListener(null);
            ViewResetUtils.resetViewState(view);
            // remove returns false if the holder is already gone, so its removal is dispatched at
            // most once.
            if (removeAnimations.remove(holder)) {
                dispatchRemoveFinished(holder);
            }
            dispatchFinishedWhenDone();
        }

        @Override
        public void onAnimationCancel(View view) {
        }
    }

    /**
     * Subclasses attach this listener to the animation started in animateAddSlide. A cancel resets
     * the view, and the end callback does the bookkeeping.
     */
    protected class SlideInListener implements ViewPropertyAnimatorListener {
        private final RecyclerView.ViewHolder holder;

        public SlideInListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(View view) {
            dispatchAddStarting(holder);
        }

        @Override
        public void onAnimationEnd(View view) {
            ViewCompat.animate(view).setListener(null);
            // As with removals, the finish is dispatched only if the holder was still listed.
            if (addAnimations.remove(holder)) {
                dispatchAddFinished(holder);
            }
            dispatchFinishedWhenDone();
        }

        @Override
        public void onAnimationCancel(View view) {
            ViewResetUtils.resetViewState(view);
        }
    }
}
