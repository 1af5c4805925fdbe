/*
 * Slides web views in and out of a ViewSwitcher, which holds at most two children, running one
 * transition at a time. enqueueView shows a view at once when it is detached, no outgoing view is
 * waiting for removal and nothing is queued. Otherwise it queues the view, and queueHandler
 * retries it every 100 ms on the main looper. showNext and showPrevious set the slide animations
 * and record the outgoing view in previousView. When a slide ends, the animation listener removes
 * that view and clears previousView, which lets the next queued view through.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewSwitcher;

import com.armorfly.premium.R;

import java.util.LinkedList;

public class KAndroidWebViewFlipper extends ViewSwitcher {

	//@formatter:off
	private Animation slideRightIn; 
	private Animation slideRightOut; 
	private Animation slideLeftIn; 
	private Animation slideLeftOut; 
	//@formatter:on

	private View previousView;

	/**
	 * FIFO of views waiting for a transition; only the head is checked, so a head view that stays
	 * attached holds back everything behind it.
	 */
	private LinkedList<QueuedView> pendingViews = new LinkedList<QueuedView>();

	/**
	 * Runs from the constructor after the field initializers, so animationListener already exists
	 * when it is attached to each animation; also creates mainHandler, which that listener posts
	 * to.
	 */
	private void initAnimations() {
		mainHandler = new Handler(getContext().getMainLooper());
		// @formatter:off
		slideRightIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_out); 
		slideLeftIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_in); 
		slideLeftOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_out); 
		// @formatter:on
		slideRightIn.setAnimationListener(animationListener);
		slideRightOut.setAnimationListener(animationListener);
		slideLeftIn.setAnimationListener(animationListener);
		slideLeftOut.setAnimationListener(animationListener);
	}

	private class QueuedView {
		public QueuedView(View view, Direction direction) {
			this.view = view;
			this.direction = direction;
		}

		public View view;
		public Direction direction;
	}

	private void showOrQueueNext(View newView) {
		// All three conditions are needed for the immediate path; an empty queue keeps earlier
		// requests ahead of later ones.
		if (newView.getParent() == null && previousView == null && pendingViews.size() <= 0) {
			addAndShowNext(newView);
		} else {
			pendingViews.add(new QueuedView(newView, Direction.Next));
			// Message 101 starts or restarts the polling loop in queueHandler.
			queueHandler.sendEmptyMessageDelayed(101, 100);
		}
	}

	private void addAndShowNext(View newView) {
		addView(newView);
		showNext();
	}

	private void showOrQueuePrevious(View newView) {
		if (newView.getParent() == null && previousView == null && pendingViews.size() <= 0) {
			addAndShowPrevious(newView);
		} else {
			pendingViews.add(new QueuedView(newView, Direction.Previous));
			queueHandler.sendEmptyMessageDelayed(101, 100);
		}
	}

	private void addAndShowPrevious(View newView) {
		addView(newView);
		showPrevious();
	}

	/**
	 * Polls the queue of pending views and shows the first one as soon as
	 * it is detached and no transition is running.
	 */
	public Handler queueHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			View view;
			switch (msg.what) {
			case 101:
				// Drops other pending 101 messages so repeated enqueues collapse into a single
				// polling loop.
				removeMessages(101);
				if (!pendingViews.isEmpty()) {
					QueuedView qv = pendingViews.peek();
					view = pendingViews.peek().view;
					// A head view that is still attached, or a slide whose outgoing view is not
					// yet removed, stays queued until the next tick.
					if (view.getParent() == null && previousView == null) {
						pendingViews.poll();
						dispatch(qv.direction, view);
					}
					// Rescheduled whenever the queue was non-empty at the check, even right after
					// a dispatch; the loop stops at the first tick that finds the queue empty.
					sendEmptyMessageDelayed(101, 100);

				}
				break;
			default:
				break;
			}
		}

		private void dispatch(Direction direction, View view) {
			if (direction == Direction.Next) {
				addAndShowNext(view);
			} else {
				addAndShowPrevious(view);
			}
		}

	};

	public enum Direction {
		Next, Previous
		;
	}

	public synchronized void enqueueView(View view, Direction direction) {
		if (direction == Direction.Next) {
			showOrQueueNext(view);
		} else {
			showOrQueuePrevious(view);
		}
	}

	private Handler mainHandler;

	/**
	 * Animation listener that is attached to all slide animations. Will
	 * remove the previous view after the animation has completed.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Both animations of a slide share this listener, so this runs twice per transition;
			// the null check turns the second run into a no-op.
			mainHandler.post(new Runnable() {
				public void run() {
					if (previousView != null) {
						setInAnimation(null);
						removeView(previousView);
						previousView = null;
					}
				}
			});

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

	};

	/**
	 * Creates the flipper and loads its slide animations.
	 * 
	 * @param context
	 *            Context.
	 */
	public KAndroidWebViewFlipper(Context context) {
		super(context, null);
		initAnimations();
	}

	/**
	 * Shows previous child with slide animation.
	 */
	@Override
	public void showPrevious() {
		View currentView = getCurrentView();
		// Uses the left-in and right-out pair, the opposite pairing to showNext.
		setInAnimation(slideLeftIn);
		setOutAnimation(slideRightOut);
		super.showNext();
		// Recorded after the switch; until the animation listener removes this view, queued views
		// wait.
		previousView = currentView;
	}

	/**
	 * Shows next child with slide animation.
	 */
	@Override
	public void showNext() {
		View currentView = getCurrentView();
		setInAnimation(slideRightIn);
		setOutAnimation(slideLeftOut);
		super.showNext();
		previousView = currentView;
	}

}
