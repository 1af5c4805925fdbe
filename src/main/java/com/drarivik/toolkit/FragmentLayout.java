/*
 * Lays out its added child views as horizontally swiped pages: the current page sits at x 0,
 * earlier pages at minus the width and later ones at plus the width. Touch events pass through
 * handleTouch, which begins a drag only after the paging touch slop and then feeds a
 * GestureDetector. SwipeGestureListener moves pages live during the drag, pulls edge glows at the
 * first and last page, and on release settlePage animates to a page. While runningAnimator is set,
 * touch forwarding stops; PageAnimatorListener reports progress to the FragmentListener on each
 * frame and commits currentIndex when the animation ends. An extra overlay child, not counted as a
 * page, draws the edge glows.
 */
package com.drarivik.toolkit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class FragmentLayout extends FrameLayout {
	FragmentListener listener;
	/**
	 * Index into pages of the page shown at rest; it changes only in setCurrent, after an
	 * animation ends.
	 */
	int currentIndex = 0;
	/**
	 * Non-null while a settle or animateToPage animation runs; forwardTouch ignores touches until
	 * PageAnimatorListener clears it.
	 */
	Animator runningAnimator = null;

	GestureDetector gestureDetector;
	float touchSlop;
	/**
	 * Copy of the ACTION_DOWN, kept so it can be replayed to the gesture detector once the drag
	 * passes the slop.
	 */
	MotionEvent lastDownEvent;
	SwipeGestureListener swipeListener;
	/**
	 * Holds only the children added as pages, in add order; the edge overlay is added through
	 * super and is kept out of this list.
	 */
	List<View> pages = new ArrayList<View>();

	EdgeEffect leftEdgeEffect, rightEdgeEffect;
	View edgeOverlay; // view to draw EdgeEffects

	public FragmentLayout(Context context) {
		super(context);
		init();
	}

	public FragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public FragmentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	// render current page, we only support left/right sliding currently
	private void setPageOffset(float offset) {
		// The offset is in pixels. Width 1000 and offset -300 puts the current page at -300 and
		// the next page at 700. A nonzero offset needs a neighbour on that side, which handleDrag
		// ensures by routing drags past the ends to the edge glow.
		pages.get(currentIndex).setX(offset);
		if (offset < 0) {
			pages.get(currentIndex + 1).setX(getWidth() + offset);
		} else if (offset > 0) {
			pages.get(currentIndex - 1).setX(offset - getWidth());
		} else {
			if (currentIndex > 0) {
				pages.get(currentIndex - 1).setX(-getWidth());
			}
			if (pages.size() > 1 && currentIndex + 1 != pages.size()) {
				pages.get(currentIndex + 1).setX(getWidth());
			}
		}

		if (listener != null) {
			// An offset of 0 is reported as a change from the current page to itself; otherwise
			// the reported progress is the offset as a fraction of the width.
			if (0f == offset) {
				listener.onPageChanged(currentIndex, currentIndex);
			} else if (offset < 0) {
				listener.onPageScrolled(currentIndex, currentIndex + 1,
						Math.abs(offset) / getWidth());
			} else {
				listener.onPageScrolled(currentIndex, currentIndex - 1, offset
						/ getWidth());
			}
		}
	}

	// core algorithm to decide the animate destination page when released
	// the calculation is based on the last drag direction and absolute distance of touch
	private void settlePage(float offset, boolean flingForward) {
		// The offset here is a fraction of the width, and flingForward means the last drag step
		// moved right. By default a left drag goes to the next page and a right drag to the
		// previous one.
		int source = currentIndex, target = currentIndex;
		if (offset < 0) {
			target++;
		} else {
			target--;
		}

		float progress;
		// Stays on the current page when dragged left less than 60% with the last move going
		// right, or dragged right less than 60% with the last move going left.
		if ((offset < 0 && flingForward && offset > -0.6)
				|| (offset > 0 && !flingForward && offset < 0.6)) {
			// scroll back to the current page
			target = source;
			// On a snap-back the neighbour becomes the animation's source and progress counts from
			// its side. Offset -0.4 gives source current+1, target current and progress 1-0.4 =
			// 0.6.
			if (offset < 0) {
				source++;
				progress = Math.abs(1f + offset);
			} else {
				source--;
				progress = Math.abs(1f - offset);
			}
		} else {
			// A committed move starts from the fraction already dragged; for example, -0.7 gives
			// progress 0.7.
			progress = Math.abs(offset);
		}

		View from = pages.get(source);
		View to = pages.get(target);
		// Both pages animate from where the drag left them, and the outgoing page leaves on the
		// side away from the target.
		ObjectAnimator aniTo = ObjectAnimator.ofPropertyValuesHolder(to,
				PropertyValuesHolder.ofFloat("translationX", to.getX(), 0));
		ObjectAnimator aniFrom = ObjectAnimator.ofPropertyValuesHolder(from,
				PropertyValuesHolder.ofFloat("translationX", from.getX(),
						target > source ? -getWidth() : getWidth()));
		AnimatorSet aniSet = new AnimatorSet();
		aniSet.playTogether(aniTo, aniFrom);
		aniSet.addListener(new PageAnimatorListener(aniTo, source, target,
				progress));
		// Setting this blocks further touch forwarding until the animation ends or is cancelled.
		runningAnimator = aniSet;
		runningAnimator.start();
	}

	/**
	 * Forward touch events to GestureDetector
	 * 
	 * @param event
	 */
	private void forwardTouch(MotionEvent event) {
		// bypass if canceled/release animating
		if (null != gestureDetector && null == runningAnimator) {
			// GestureDetector calls onDown only for ACTION_DOWN, so the release is passed to the
			// swipe listener by hand; its onDown switches on the action to settle the drag.
			gestureDetector.onTouchEvent(event);
			if (MotionEvent.ACTION_UP == event.getAction()
					|| MotionEvent.ACTION_CANCEL == event.getAction()) {
				swipeListener.onDown(event);
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// - override methods

	private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	private float lastX = 0;

	private void handleTouch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			// Only the first pointer is tracked; lastX stays at the down position until dragging
			// starts, so the slop is measured from there.
			activePointerId = event.getPointerId(0);
			lastDownEvent = event.copy();
			lastX = event.getX();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			final int pointerId = this.activePointerId;
			if (this.activePointerId != MotionEvent.INVALID_POINTER_ID) {
				final int pointerIndex = event.findPointerIndex(pointerId);
				if (-1 != pointerIndex) {
					final float x = event.getX(pointerIndex);
					// When the slop is first passed, the cached down event is replayed first, so
					// the detector starts the gesture at the true down point.
					if (!dragging && Math.abs(x - lastX) > touchSlop) {
						dragging = true;
						forwardTouch(lastDownEvent);
						lastDownEvent = null;
					}
					// Moves with no horizontal change are not forwarded.
					if (dragging && x != lastX) {
						forwardTouch(event);
						lastX = x;
					}
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			// A release is forwarded only when a drag began, so taps below the slop never settle a
			// page.
			if (dragging) {
				forwardTouch(event);
			}
			dragging = false;
			lastDownEvent = null;
			activePointerId = MotionEvent.INVALID_POINTER_ID;
			break;
		}
		}
	}

	private void releaseEdgeEffects() {
		leftEdgeEffect.onRelease();
		rightEdgeEffect.onRelease();
		edgeOverlay.invalidate();
	}

	private void setCurrent(int index) {
		// Sends every page before the index off to the left and every page after it off to the
		// right; the page at the index keeps its x, which the finished animation has set to 0.
		currentIndex = index;
		int i = 0;
		for (View p : pages) {
			if (i < currentIndex) {
				p.setX(-getWidth());
			} else if (currentIndex < i) {
				p.setX(getWidth());
			}
			i++;
		}
	}

	private boolean dragging = false;

	//------------------------- BELOW ARE PUBLIC METHODS ------------------//
	
	public int getPageCount() {
		return pages.size();
	}

	public View getPage(int index) {
		if (index >= 0 && index < pages.size()) {
			return pages.get(index);
		}
		return null;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);

		// The first page stays at 0; later pages start off to the right. getWidth() can be 0
		// before the first layout, and onLayout then repositions them.
		if (pages.size() > 0) {
			child.setX(getWidth());
		}
		pages.add(child);

		// notify listener
		if (listener != null) {
			listener.onPageAdded(child);
		}

		// The overlay is created once with the first page and added through super, so it skips
		// this override and is not recorded as a page.
		if (edgeOverlay == null) {
			edgeOverlay = new EdgeEffectView(getContext());
			super.addView(edgeOverlay, index + 1, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		// Runs on every add so the glow overlay stays above the newly added page.
		bringChildToFront(edgeOverlay);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void animateToPage(int target) {
		// Out-of-range targets and the current index are ignored; neighbouring pages are not
		// required, so this can jump several pages.
		if (target >= 0 && target < pages.size() && currentIndex != target) {
			View from = pages.get(currentIndex);
			View to = pages.get(target);
			ObjectAnimator aniTo = ObjectAnimator.ofPropertyValuesHolder(to,
					PropertyValuesHolder.ofFloat("translationX", to.getX(), 0));
			// The current page moves by the mirror of the target's start: a target at +width sends
			// it to -width.
			ObjectAnimator aniFrom = ObjectAnimator
					.ofPropertyValuesHolder(from,
							PropertyValuesHolder.ofFloat("translationX",
									0, -to.getX()));
			AnimatorSet aniSet = new AnimatorSet();
			aniSet.playTogether(aniTo, aniFrom);
			aniSet.addListener(new PageAnimatorListener(aniTo, currentIndex,
					target));
			runningAnimator = aniSet;
			runningAnimator.start();
		}
	}

	private void init() {
		swipeListener = new SwipeGestureListener();
		gestureDetector = new GestureDetector(getContext(), swipeListener);
		leftEdgeEffect = new EdgeEffect(getContext());
		rightEdgeEffect = new EdgeEffect(getContext());
		// The paging variant of the slop sets how far a finger must move sideways before a drag
		// starts.
		touchSlop = ViewConfiguration.get(getContext())
				.getScaledPagingTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		handleTouch(ev);
		// Once a drag starts, the event is intercepted, so the children get a cancel and the rest
		// of the gesture comes to onTouchEvent.
		return dragging ? true : super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Lays out the off-screen pages again with the real width, because pages added before
		// layout were placed using a width of 0.
		int i = 0;
		for (View p : pages) {
			if (i < currentIndex) {
				p.setX(-getWidth());
			} else if (currentIndex < i) {
				p.setX(getWidth());
			}
			i++;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dragging) {
			handleTouch(event);
			return true;
		}
		handleTouch(event);
		super.onTouchEvent(event);
		// Returns true even when not dragging, so this view keeps receiving the gesture's later
		// events.
		return true;
	}

	public void setmFragmentListener(FragmentListener listener) {
		this.listener = listener;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// - nested classes

	// Gesture handler
	class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * downX of -1 means no gesture is active; delta is the last step's movement, whose sign
		 * drives settlePage's direction.
		 */
		float downX = -1, lastX = -1, delta = 0;

		private void handleDrag(float currentX, boolean released) {
			// ignored if not started
			if (-1 != downX) {
				// A release exactly at the down point just resets positions through
				// setPageOffset(0) and does not animate.
				if(currentX == downX){
					setPageOffset(0);
				} else {
				// The first step is measured from the down point and later steps from the previous
				// position.
				if (-1 == lastX) {
					delta = currentX - downX;
				} else {
					delta = currentX - lastX;
					}
				lastX = currentX;

				// A right drag on the first page, or a left drag on the last, only pulls the edge
				// glow by distance over width, and releasing it lets the glow fade without moving
				// pages.
				if (downX < currentX && currentIndex == 0) {
					if (!released) {
						pullEdge((currentX - downX) / getWidth(), true);
					} else {
						releaseEdgeEffects();
					}
				} else if (downX > currentX && getPageCount() - 1 == currentIndex) {
					if (!released) {
						pullEdge((downX - currentX) / getWidth(), false);
					} else {
						releaseEdgeEffects();
					}
				} else {
					if (!released) {
						// 3. on scroll like swiping ListView, render the page
						// in real time
						setPageOffset(currentX - downX);
					} else {
						// The pixel distance is turned into a width fraction for settlePage; a
						// positive last step means the finger was last moving right.
						settlePage((currentX - downX) / getWidth(), delta > 0);
					}
						}
					}
				}
			}

		private void pullEdge(float percent, boolean pullLeft) {
			if (pullLeft) {
				leftEdgeEffect.onPull(percent);
			} else {
				rightEdgeEffect.onPull(percent);
			}
			edgeOverlay.invalidate();
		}

		@Override
		public boolean onDown(MotionEvent e) {
			boolean handled = true;
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 1. cache down motion
				downX = e.getX();
				releaseEdgeEffects();
				break;
			// Release arrives here only through forwardTouch; after settling, downX returns to -1
			// so stray drags are ignored.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handleDrag(e.getX(), true);
				downX = -1;
				break;
			default:
				handled = super.onDown(e);
				break;
			}
			return handled;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Only the latest x is used; the detector's own distance values are not.
			handleDrag(e2.getX(), false);
			return true;
		}

	}

	// Animation to move/resume current page
	class PageAnimatorListener extends AnimatorListenerAdapter implements
			TimeInterpolator {
		int fromPage, toPage;
		TimeInterpolator baseInterpolator;
		float progress;

		public PageAnimatorListener(ObjectAnimator ani, int fromPage, int toPage) {
			this(ani, fromPage, toPage, 0f);
		}

		public PageAnimatorListener(ObjectAnimator ani, int fromPage,
				int toPage, float progress) {
			// Wraps the animator's existing interpolator and installs itself in its place, so each
			// frame also reports scroll progress.
			baseInterpolator = ani.getInterpolator();
			ani.setInterpolator(this);
			this.fromPage = fromPage;
			this.toPage = toPage;
			this.progress = progress;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			// A cancel is handled like an end, so the target page is still committed and
			// runningAnimator is cleared.
			onAnimationEnd(animation);
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// Removing the listeners stops the end callback that follows a cancel from committing
			// the page a second time.
			animation.removeAllListeners();
			// notify listener
			if (listener != null) {
				listener.onPageChanged(fromPage, toPage);
			}
			setCurrent(toPage);
			runningAnimator = null;
		}

		@Override
		public float getInterpolation(float input) {
			float interpolation = baseInterpolator.getInterpolation(input);
			// notify listener
			if (listener != null) {
				// Scales the remaining distance from the start progress. Start 0.6 with
				// interpolation 0.5 reports 0.6 + 0.4*0.5 = 0.8.
				listener.onPageScrolled(fromPage, toPage, progress + (1f - progress)
						* interpolation);
			}
			return interpolation;
		}
	}

	class EdgeEffectView extends View {
		public EdgeEffectView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			boolean needsInvalidate = false;
			if (!leftEdgeEffect.isFinished()) {
				final int restoreCount = canvas.save();
				// Rotating -90 degrees and shifting by the height turns the effect's top-edge
				// drawing into a glow along the left edge.
				canvas.rotate(-90, 0, 0);
				canvas.translate(-getHeight(), 0);
				leftEdgeEffect.setSize(getHeight(), getWidth());
				if (leftEdgeEffect.draw(canvas)) {
					needsInvalidate = true;
				}
				canvas.restoreToCount(restoreCount);
			}
			if (!rightEdgeEffect.isFinished()) {
				final int restoreCount = canvas.save();
				// The +90 rotation with a shift by the width places the glow along the right edge.
				canvas.rotate(90, 0, 0);
				canvas.translate(0, -getWidth());
				rightEdgeEffect.setSize(getHeight(), getWidth());
				if (rightEdgeEffect.draw(canvas)) {
					needsInvalidate = true;
				}
				canvas.restoreToCount(restoreCount);
			}
			// Keeps redrawing while either effect still reports that it is animating.
			if (needsInvalidate) {
				invalidate();
			}
		}
	}

	// Listener to notify caller specific events of Fragment lifetime
	public interface FragmentListener {
		/**
		 * from equals to when the pages are simply laid out at rest with no move; after an
		 * animation it is the source and target pages.
		 */
		void onPageChanged(int from, int to);

		void onPageScrolled(int from, int to, float progress);

		void onPageAdded(View widget);
	}
}
