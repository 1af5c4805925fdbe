/*
 * Implements a drawer container: one content child fills the layout and drawer children with a
 * layout gravity slide in from the left, right, top or bottom edge. Touches pass through
 * processTouchEvent, which picks a drawer with beginDrag and, once the finger passes the touch
 * slop, feeds events to a GestureDetector whose DrawerGestureHandler moves the drawer through
 * DrawerOffsetHelper. On release the helper starts a slide animation, and DrawerAnimationHandler,
 * acting as interpolator and listener, writes each frame's offset into the drawer's LayoutParams.
 * Layout, drawing, the scrim and the open state all read that shared onScreenOffset, where 0 is
 * hidden and 1 fully shown.
 */
package com.drarivik.support.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class DrawerLayout extends ViewGroup {

	/**
	 * Edge codes stored in LayoutParams.edge; -1 there marks a child with no edge.
	 */
	private static final int DIRECTION_L2R = 0;
	private static final int DIRECTION_R2L = 1;
	private static final int DIRECTION_T2B = 2;
	private static final int DIRECTION_B2T = 3;

	/**
	 * Any other lock mode value turns off all touch handling in onInterceptTouchEvent and
	 * onTouchEvent.
	 */
	private static final int LOCK_MODE_UNLOCKED = 0;

	/**
	 * Attribute set for obtainStyledAttributes, so index 0 of the returned array reads
	 * layout_gravity.
	 */
	private static final int[] LAYOUT_GRAVITY_ATTRS = new int[] { android.R.attr.layout_gravity };

	/**
	 * Callbacks fired from dragging and animation; onDrawerStateChanged gets 2 when a drag passes
	 * the slop, 0 at animation start and 1 at animation end.
	 */
	public interface DrawerListener {
		void onDrawerSlide(View drawerView, float slideOffest);

		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);

		void onDrawerStateChanged(int newState);

		void onDrawerSettling(boolean isOpen);
	}

	/**
	 * True while at least one drawer is open; intercepting, tap-to-close and drags started on a
	 * drawer all depend on it.
	 */
	private boolean drawerOpen;

	/**
	 * Set for the span of onLayout so requestLayout can ignore the calls that setDrawerViewOffset
	 * and setVisibility make there.
	 */
	private boolean inLayout = false;

	/**
	 * Per-child state: the gravity read from XML, the edge code derived from it, whether the
	 * drawer last settled open, and its live offset.
	 */
	public class LayoutParams extends ViewGroup.MarginLayoutParams {
		int gravity = Gravity.NO_GRAVITY;
		/**
		 * Filled only by parseLayoutParams; params built any other way keep -1 unless copied from
		 * another LayoutParams.
		 */
		int edge = -1;
		boolean isOpen = false;

		/**
		 * Fraction of the drawer that is on screen, from 0 to 1, written by
		 * DrawerOffsetHelper.setOffset and by the animation handler each frame.
		 */
		float onScreenOffset;

		LayoutParams(int width, int height) {
			super(width, height);
		}

		/**
		 * Reads layout_gravity from XML; the edge is resolved afterwards by parseLayoutParams,
		 * which knows the layout direction.
		 */
		LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			final TypedArray typedArray = context.obtainStyledAttributes(attrs,
					LAYOUT_GRAVITY_ATTRS);
			this.gravity = typedArray.getInt(0, Gravity.NO_GRAVITY);
			typedArray.recycle();
		}

		LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		LayoutParams(ViewGroup.MarginLayoutParams source) {
			super(source);
		}

		/**
		 * Copies gravity and edge only, so isOpen and onScreenOffset start at false and 0 in the
		 * copy.
		 */
		LayoutParams(LayoutParams source) {
			super(source);
			this.gravity = source.gravity;
			this.edge = source.edge;
		}
	}

	/**
	 * Scaled paging touch slop, set in onFinishInflate; it is both the drag threshold and the
	 * width of the edge strips that getEdgeAt accepts.
	 */
	private float touchSlop;

	private int lockMode = LOCK_MODE_UNLOCKED;
	private Paint scrimPaint = new Paint();
	private int scrimColor = 0x99000000;
	/**
	 * Created at the start of each gesture and cleared on up or cancel; null means the current
	 * touch moves no drawer.
	 */
	private DrawerOffsetHelper dragHelper = null;
	private GestureDetector gestureDetector;
	/**
	 * Non-null while a slide runs; touch processing and gesture forwarding stop until the
	 * animation handler clears it.
	 */
	private Animator currentAnimator;

	private boolean isDragging = false;

	/**
	 * Pointer whose coordinates drive the drag; moves are read through findPointerIndex so a
	 * changed pointer index still finds it.
	 */
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	private float initialX = 0, initialY = 0;
	private DrawerListener drawerListener;
	private DrawerGestureHandler gestureListener;

	/**
	 * Copy of the down event, held until the slop is passed and then replayed to the
	 * GestureDetector so its gesture starts at the first touch.
	 */
	MotionEvent initialEvent;

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Resolves relative gravity (start/end) to absolute left/right using the drawer's own layout
	 * direction.
	 */
	private int getDrawerGravity(View drawerView) {
		int gravity = ((LayoutParams) drawerView.getLayoutParams()).gravity;
		return Gravity.getAbsoluteGravity(gravity,
				drawerView.getLayoutDirection());
	}

	/**
	 * Scans children from last to first so the topmost visible child wins; bounds include
	 * translation and are half-open, so a point on the right or bottom border misses.
	 */
	private View findChildAt(float x, float y) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.VISIBLE)
				continue;
			float translationX = child.getTranslationX();
			float translationY = child.getTranslationY();
			if (x >= child.getLeft() + translationX
					&& x < translationX + child.getRight()
					&& y >= child.getTop() + translationY
					&& y < translationY + child.getBottom())
				return child;
		}
		return null;
	}

	/**
	 * Forwarding stops while an animation runs, so a drag cannot fight a slide.
	 */
	private void forwardToGestureDetector(MotionEvent event) {
		if (gestureDetector == null || currentAnimator != null)
			return;
		gestureDetector.onTouchEvent(event);
		// GestureDetector has no release callback here, so up and cancel are handed to the
		// handler's onDown, which finishes the drag with isOver true.
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL)
			gestureListener.onDown(event);
	}

	/**
	 * True for the left and right edges.
	 */
	static boolean isHorizontalEdge(int edge) {
		return edge == DIRECTION_L2R || DIRECTION_R2L == edge;
	}

	/**
	 * True for the left and top edges, whose drawers hide at negative coordinates; callers pass
	 * the result as drawerOnLeft.
	 */
	private boolean isVerticalEdge(int edge) {
		return edge == DIRECTION_L2R || DIRECTION_T2B == edge;
	}

	/**
	 * Accepts a touch inside a strip touchSlop wide along one edge, excluding the corner squares.
	 * With slop 32 in a 1080 by 1920 layout, (10, 500) gives left, (10, 10) gives -1.
	 */
	private int getEdgeAt(float x, float y) {
		int result = -1;
		if (x < touchSlop && y > touchSlop
				&& y < getHeight() - touchSlop)
			result = DIRECTION_L2R;
		else if (y < touchSlop && x > touchSlop
				&& x < getWidth() - touchSlop)
			result = DIRECTION_T2B;
		else if (x > getWidth() - touchSlop && y > touchSlop
				&& y < getHeight() - touchSlop)
			result = DIRECTION_R2L;
		else if (y > getHeight() - touchSlop && x > touchSlop
				&& x < getWidth() - touchSlop)
			result = DIRECTION_B2T;
		return result;
	}

	/**
	 * Returns the topmost child whose edge code matches, or null when no drawer sits on that edge.
	 */
	private View findDrawerForEdge(int direction) {
		final int childCount = getChildCount();
		for (int i = childCount - 1; i >= 0; i--) {
			final View child = getChildAt(i);
			if (direction == ((LayoutParams) child.getLayoutParams()).edge) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Tracks one gesture: down picks a drawer, moves wait for the slop and then feed the
	 * GestureDetector, and up or cancel either closes drawers on a tap or ends the drag, then
	 * resets all per-gesture state.
	 */
	private void processTouchEvent(MotionEvent ev) {
		View child;
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			// May be null, for example when the touch is on the content away from any edge; the
			// move branch then gets a second chance.
			dragHelper = beginDrag(ev);
			activePointerId = ev.getPointerId(0);
			// Copied because the framework reuses MotionEvent objects after dispatch.
			initialEvent = ev.copy();
			initialX = ev.getX();
			initialY = ev.getY();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// With no helper yet, a drag can only start on a drawer while one is open; the move is
			// turned into the starting point.
			if (dragHelper == null) {
				child = findChildAt(ev.getX(), ev.getY());
				if (child == null || isContentView(child) || !drawerOpen)
					break;
				dragHelper = beginDrag(ev);
				if (dragHelper != null) {
					activePointerId = ev.getPointerId(0);
					initialEvent = ev.copy();
					// Marked as a down so that, when replayed, the GestureDetector treats it as
					// the start of a gesture and onDown records the start position.
					initialEvent.setAction(MotionEvent.ACTION_DOWN);
					initialX = ev.getX();
					initialY = ev.getY();
				}
				break;
			}
			if (activePointerId == MotionEvent.INVALID_POINTER_ID)
				break;
			int pointerIndex = ev.findPointerIndex(activePointerId);
			if (-1 == pointerIndex)
				break;
			float x = ev.getX(pointerIndex);
			float y = ev.getY(pointerIndex);
			// Only the axis of the drawer counts: a left drawer starts dragging after more than
			// touchSlop of horizontal travel, whatever the vertical travel.
			if (!isDragging
					&& (Math.abs(x - initialX) > touchSlop && dragHelper
							.isHorizontal() || Math.abs(y - initialY) > touchSlop
							&& !dragHelper.isHorizontal())) {
				isDragging = true;
				// The stored down is sent first so onDown sets lastPosition before any scroll
				// arrives.
				forwardToGestureDetector(initialEvent);
				if (drawerListener != null)
					drawerListener.onDrawerStateChanged(2);
				initialEvent = null;
			}
			// Moves with no change along the drawer's axis are not forwarded; the start point is
			// moved each time, so the next check measures from the latest position.
			if (isDragging
					&& (x != initialX && dragHelper.isHorizontal() || y != initialY
							&& !dragHelper.isHorizontal())) {
				forwardToGestureDetector(ev);
				initialX = x;
				initialY = y;
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// With no drag helper, a release on the content while a drawer is open is checked for
			// a tap.
			if (dragHelper == null) {
				child = findChildAt(ev.getX(), ev.getY());
				if (child != null && isContentView(child) && drawerOpen) {
					int pointerIndex = ev.findPointerIndex(activePointerId);
					if (-1 != pointerIndex) {
						float x = ev.getX(pointerIndex);
						float y = ev.getY(pointerIndex);
						// A tap on the content closes the open drawers
						if (Math.abs(x - initialX) < touchSlop
								&& Math.abs(y - initialY) < touchSlop)
							closeDrawers();
					}
				}
			}
			// Release events reach the gesture detector only after a real drag, so a bare tap
			// never triggers the settle animation.
			if (isDragging)
				forwardToGestureDetector(ev);
			dragHelper = null;
			isDragging = false;
			activePointerId = MotionEvent.INVALID_POINTER_ID;
			initialEvent = null;
			break;
		}
	}

	/**
	 * Content is recognised by having no layout gravity at all.
	 */
	private boolean isContentView(View child) {
		return ((LayoutParams) child.getLayoutParams()).gravity == Gravity.NO_GRAVITY;
	}

	/**
	 * A touch on the content starts a drag only inside an edge strip that has a drawer; a touch on
	 * a drawer drags that drawer against the main content.
	 */
	private DrawerOffsetHelper beginDrag(MotionEvent ev) {
		DrawerOffsetHelper result = null;
		float x = ev.getX();
		float y = ev.getY();
		View child = findChildAt(x, y);
		if (child != null) {
			if (isContentView(child)) {
				int edge = getEdgeAt(x, y);
				if (-1 != edge) {
					View targetView = findDrawerForEdge(edge);
					if (targetView != null)
						result = new DrawerOffsetHelper(child, targetView);
				}
			} else {
				// The anchor supplies the size a closed drawer's drag is measured against and the
				// far edge used for right and bottom drawers.
				View mainContent = findMainContent();
				result = new DrawerOffsetHelper(mainContent, child);
			}
		}
		return result;
	}

	/**
	 * Picks the topmost child with edge -1; this tests the edge, while isContentView tests the
	 * gravity.
	 */
	private View findMainContent() {
		final int childCount = getChildCount();
		for (int i = childCount - 1; i >= 0; i--) {
			final View child = getChildAt(i);
			if (-1 == ((LayoutParams) child.getLayoutParams()).edge) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Re-applies the stored offset after layout so a drawer keeps its open or closed position when
	 * the layout is redone.
	 */
	private void setDrawerViewOffset(View drawerView) {
		View anchor = findMainContent();
		LayoutParams lp = (LayoutParams) drawerView.getLayoutParams();
		DrawerOffsetHelper helper = new DrawerOffsetHelper(anchor, drawerView);
		helper.setOffset(lp.onScreenOffset);
	}

	/**
	 * Builds the translation animation from the drawer's current offset to fully open or fully
	 * closed; opening ends at 0 for left and top drawers and at the anchor's size minus the
	 * drawer's for right and bottom ones.
	 */
	ObjectAnimator createSlideAnimator(View anchor, View drawerView,
			boolean isHorizontal, boolean drawerOnLeft, boolean isSlideOut,
			float poffset) {
		// Animates translation while setOffset sets x or y; onLayout puts drawers at left 0, so
		// for horizontal drawers the two values match.
		String propertyName = isHorizontal ? "translationX" : "translationY";
		float start = 0;
		float end = 0;
		// The sizes come from the drawer's laid-out size. A right drawer 800
		// wide closing from 0.6 in a 1080 anchor runs from 600 to 1080.
		int dwidth = drawerView.getWidth();
		int dheight = drawerView.getHeight();
		// Opening a left drawer 800 wide from 0.25 starts at -600 and ends at 0, the default end.
		if (!isSlideOut) {
			if (drawerOnLeft) {
				start = isHorizontal ? (poffset - 1.0f) * dwidth : (poffset - 1.0f) * dheight;
			} else {
				if (isHorizontal) {
					start = anchor.getWidth() - dwidth * poffset;
					end = anchor.getWidth() - dwidth;
				} else {
					start = anchor.getHeight() - dheight * poffset;
					end = anchor.getHeight() - dheight;
				}
			}
		} else {
			if (drawerOnLeft) {
				if (isHorizontal) {
					start = dwidth * (poffset - 1.0f);
					end = -dwidth;
				} else {
					start = dheight * (poffset - 1.0f);
					end = -dheight;
				}
			} else {
				if (isHorizontal) {
					start = anchor.getWidth() - dwidth * poffset;
					end = anchor.getWidth();
				} else {
					start = anchor.getHeight() - dheight * poffset;
					end = anchor.getHeight();
				}
			}
		}
		return ObjectAnimator.ofPropertyValuesHolder(drawerView,
				PropertyValuesHolder.ofFloat(propertyName, start, end));
	}

	/**
	 * Resolves layout_gravity to an edge; left is tested first, so a gravity naming both left and
	 * right becomes a left drawer, and a gravity naming no edge leaves edge at -1.
	 */
	public LayoutParams parseLayoutParams(AttributeSet attrs) {
		LayoutParams lp = new LayoutParams(getContext(), attrs);
		int gravity = Gravity.getAbsoluteGravity(lp.gravity,
				getLayoutDirection());
		// Masks compare whole bit patterns, since left and right share a bit and testing a single
		// bit would match both.
		if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
			lp.edge = DIRECTION_L2R;
		} else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
			lp.edge = DIRECTION_R2L;
		} else if ((gravity & Gravity.TOP) == Gravity.TOP) {
			lp.edge = DIRECTION_T2B;
		} else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
			lp.edge = DIRECTION_B2T;
		}

		return lp;
	}

	/**
	 * Slides every visible drawer with a non-zero offset to closed, all together in one
	 * AnimatorSet.
	 */
	public void closeDrawers() {
		// Cancelling runs the old handler's end logic, which snaps its drawer to 0 or 1 before the
		// new offsets are read.
		if (null != currentAnimator)
			currentAnimator.cancel();
		AnimatorSet set = null;
		AnimatorSet.Builder builder = null;
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Content and already hidden drawers are skipped, so with nothing open no animator is
			// created and currentAnimator stays null.
			if (lp.gravity == Gravity.NO_GRAVITY
					|| 0 == lp.onScreenOffset)
				continue;
			ObjectAnimator slideAnimator = createSlideAnimator(
					findMainContent(), child,
					isHorizontalEdge(lp.edge),
					isVerticalEdge(lp.edge), true, lp.onScreenOffset);
			// The first animator anchors the set's builder; later ones are added with it so they
			// start together.
			if (set == null) {
				set = new AnimatorSet();
				builder = set.play(slideAnimator);
			} else {
				builder.with(slideAnimator);
			}
			// The handler also installs itself as this animator's interpolator, so each frame
			// updates the drawer's stored offset.
			slideAnimator.addListener(new DrawerAnimationHandler(
					slideAnimator, child, true, lp.onScreenOffset));
		}
		if (set != null) {
			currentAnimator = set;
			currentAnimator.start();
		}
	}

	/**
	 * Recomputes drawerOpen from the children: true if any visible drawer is both marked open and
	 * still partly on screen.
	 */
	void updateDrawerOpen() {
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (child.getVisibility() == GONE
					|| lp.gravity == Gravity.NO_GRAVITY
					|| 0 == lp.onScreenOffset || !lp.isOpen)
				continue;
			drawerOpen = true;
			return;
		}

		drawerOpen = false;
	}

	/**
	 * Single-drawer counterpart of closeDrawers, used when a drag is released; it replaces
	 * currentAnimator without cancelling the previous one.
	 */
	void startSlideAnimation(View anchor, View drawerView,
			boolean isHorizontal, boolean drawerOnLeft, boolean isSlideOut,
			float poffset) {
		ObjectAnimator slideAnimator = createSlideAnimator(anchor, drawerView,
				isHorizontal, drawerOnLeft, isSlideOut, poffset);
		currentAnimator = slideAnimator;
		currentAnimator.addListener(new DrawerAnimationHandler(
				slideAnimator, drawerView, isSlideOut, poffset));
		currentAnimator.start();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return (p instanceof LayoutParams && super.checkLayoutParams(p));
	}

	/**
	 * After the content is drawn, covers the whole layout with the scrim colour, its alpha scaled
	 * by the largest offset among the other visible children; drawers drawn after the content stay
	 * above it.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		final boolean result = super.drawChild(canvas, child, drawingTime);
		if (!isContentView(child))
			return result;
		float poffset = 0;
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View drawerView = getChildAt(i);
			// Because every other visible child is read, the scrim strength follows the most open
			// drawer. With alpha 200 and offset 0.5, the scrim alpha is 100.
			if (drawerView.getVisibility() == View.VISIBLE &&
					child != drawerView)
				poffset = Math.max(poffset,
						((LayoutParams) drawerView
								.getLayoutParams()).onScreenOffset);
		}
		if (0 == poffset)
			return result;
		// The save and restore keep any canvas state change from reaching later children.
		int saveCount = canvas.save();
		// Scale the scrim alpha by the largest drawer offset
		int colorAlpha = (scrimColor & 0xff000000) >>> 24;
		int baseAlpha = (int) (colorAlpha * poffset);
		int color = scrimColor & 0x00ffffff | (baseAlpha << 24);
		scrimPaint.setColor(color);
		RectF contentRect = new RectF(0, 0, getWidth(), getHeight());
		canvas.drawRect(contentRect, scrimPaint);

		canvas.restoreToCount(saveCount);
		return result;

	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	/**
	 * XML inflation goes through parseLayoutParams, the only place the edge code is set.
	 */
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return parseLayoutParams(attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(
			ViewGroup.LayoutParams p) {
		// Picks the most specific copy constructor so margins, and for this class gravity and
		// edge, survive the conversion.
		return p instanceof LayoutParams ? new LayoutParams(
				(LayoutParams) p)
				: p instanceof MarginLayoutParams ? new LayoutParams(
						(MarginLayoutParams) p) : new LayoutParams(p);
	}

	/**
	 * The detector and touch slop are created here, so touch handling before inflation finishes is
	 * a no-op.
	 */
	@Override
	protected void onFinishInflate() {
		gestureListener = new DrawerGestureHandler();
		gestureDetector = new GestureDetector(getContext(), gestureListener);
		touchSlop = ViewConfiguration.get(getContext())
				.getScaledPagingTouchSlop();
	}

	/**
	 * Takes over the gesture once a drag starts, and also whenever a touch lands on the content
	 * while a drawer is open, so the content never sees it and a tap can close drawers.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (lockMode == LOCK_MODE_UNLOCKED && currentAnimator == null) {
			processTouchEvent(ev);
			if (isDragging)
				return true;
		}
		View child = findChildAt(ev.getX(), ev.getY());

		return child != null && isContentView(child) && drawerOpen;
	}

	/**
	 * Places the content at its margins and each drawer at left 0 with vertical placement from
	 * gravity, then moves drawers to their stored offset and shows only those with a positive
	 * offset.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		inLayout = true;
		final int parentRight = r - l;
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (isContentView(child)) {
				child.layout(lp.leftMargin, lp.topMargin, lp.leftMargin
						+ child.getMeasuredWidth(), lp.topMargin
						+ child.getMeasuredHeight());
			} else {
				final int childWidth = child.getMeasuredWidth();
				final int childHeight = child.getMeasuredHeight();
				final int parentHeight = b - t;
				// Horizontal position is always 0 here; setDrawerViewOffset moves the drawer to
				// its edge right after.
				int childLeft = 0;
				int childTop = 0;
				switch (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.CENTER_VERTICAL:
					childTop = (parentHeight - childHeight) / 2;
					if (childTop < lp.topMargin) {
						childTop = lp.topMargin;
					} else if (childTop + childHeight > parentHeight
							- lp.bottomMargin) {
						childTop = parentHeight - lp.bottomMargin
								- childHeight;
					}
					child.layout(childLeft, childTop, childLeft + childWidth,
							childTop + childHeight);
					break;
				case Gravity.BOTTOM:
					childTop = parentHeight - lp.bottomMargin
							- child.getMeasuredHeight();
					child.layout(childLeft, childTop, childLeft + childWidth,
							parentHeight - lp.bottomMargin);
					break;
				default:
					childTop = lp.topMargin;
					child.layout(childLeft, childTop, childLeft + childWidth,
							childTop + childHeight);
					break;
				}
				// Calls setX or setY during layout; inLayout keeps the resulting requestLayout
				// from queueing another pass.
				setDrawerViewOffset(child);
				// A drawer at offset 0 is made invisible; dragging or animating makes it visible
				// again when the offset leaves 0.
				final int newVisibility = lp.onScreenOffset > 0
						? VISIBLE : INVISIBLE;
				if (child.getVisibility() != newVisibility) {
					child.setVisibility(newVisibility);
				}
			}
		}
		inLayout = false;
	}

	/**
	 * Requires exact width and height outside edit mode; the content fills the layout minus
	 * margins and drawers are measured leaving a minimum margin.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Any non-exact spec outside edit mode throws, so the layout must get a fixed or
		// match_parent size from its parent.
		if (widthMode != MeasureSpec.EXACTLY
				|| heightMode != MeasureSpec.EXACTLY) {
			if (!isInEditMode()) {
				throw new IllegalArgumentException("onMeasure");
			}

			// In edit mode an unspecified dimension falls back to 300px
			if (widthMode == MeasureSpec.AT_MOST) {
			} else if (widthMode == MeasureSpec.UNSPECIFIED) {
				widthSize = 300;
			}

			if (heightMode == MeasureSpec.AT_MOST) {
			} else if (heightMode == MeasureSpec.UNSPECIFIED) {
				heightSize = 300;
			}
		}

		setMeasuredDimension(widthSize, heightSize);
		// 64 density-independent pixels, rounded: at density 2 that is 128, so a match_parent
		// drawer in a 1080 wide layout with no margins measures 952.
		int minDrawerMargin = (int) (64 * getResources()
				.getDisplayMetrics().density + 0.5f);
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (isContentView(child)) {
				int contentWidthSpec = MeasureSpec.makeMeasureSpec(widthSize
						- lp.leftMargin - lp.rightMargin,
						MeasureSpec.EXACTLY);
				int contentHeightSpec = MeasureSpec.makeMeasureSpec(heightSize
						- lp.topMargin - lp.bottomMargin,
						MeasureSpec.EXACTLY);
				child.measure(contentWidthSpec, contentHeightSpec);
			} else {
				// Masked with 0, so this check never fires
				final int hgrav = getDrawerGravity(child)
						& Gravity.HORIZONTAL_GRAVITY_MASK & 0;
				if (hgrav != 0) {
					throw new IllegalStateException("onMeasure");
				}
				// The extra padding passed here makes even a match_parent drawer leave the minimum
				// margin uncovered.
				final int childWidthSpec = getChildMeasureSpec(
						widthMeasureSpec, minDrawerMargin + lp.leftMargin
								+ lp.rightMargin, lp.width);
				final int childHeightSpec = getChildMeasureSpec(
						heightMeasureSpec, lp.topMargin + lp.bottomMargin,
						lp.height);
				child.measure(childWidthSpec, childHeightSpec);
			}
		}

	}

	/**
	 * Consumes every event so later moves and the release of a gesture keep arriving here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lockMode == LOCK_MODE_UNLOCKED && currentAnimator == null) {
			processTouchEvent(ev);
		}
		return true;
	}

	/**
	 * Suppressed only while onLayout runs; other calls pass through.
	 */
	@Override
	public void requestLayout() {
		if (!inLayout)
			super.requestLayout();
	}

	public void setDrawerListener(DrawerListener listener) {
		drawerListener = listener;
	}

	/**
	 * Stored as given; only the unlocked value allows touch handling, and a lock does not close or
	 * open drawers.
	 */
	public void setDrawerLockMode(int mode) {
		lockMode = mode;
	}

	/**
	 * Drives one drawer's slide: as interpolator it maps animation progress to the drawer's offset
	 * each frame, and as listener it fixes the final offset, open flag and visibility at the end.
	 */
	class DrawerAnimationHandler extends AnimatorListenerAdapter
			implements
				TimeInterpolator {
		TimeInterpolator baseInterpolator;
		View drawerView;
		LayoutParams drawerParams;
		boolean isClosing;
		float targetOffset;

		public DrawerAnimationHandler(ValueAnimator animator, View drawerView,
				boolean isClosing, float poffset) {
			// The animator's own interpolator is kept and used for the timing curve before this
			// class replaces it.
			baseInterpolator = animator.getInterpolator();
			animator.setInterpolator(this);
			this.drawerView = drawerView;
			drawerParams = (LayoutParams) this.drawerView
					.getLayoutParams();
			this.isClosing = isClosing;
			targetOffset = poffset;
		}

		/**
		 * Called by the animator each frame, so it doubles as the per-frame update. Closing from
		 * 0.6 at progress 0.5 gives 0.3; opening from 0.3 at progress 0.5 gives 0.65.
		 */
		@Override
		public float getInterpolation(float rawInput) {
			float result = baseInterpolator.getInterpolation(rawInput);
			float offset;
			if (isClosing)
				offset = targetOffset * (1.0f - result);
			else
				offset = targetOffset + ((1.0f - targetOffset) * result);
			// A drawer still at 0 was made invisible; it is shown before the first non-zero offset
			// is stored.
			if (0.0f == drawerParams.onScreenOffset)
				drawerView.setVisibility(VISIBLE);
			drawerParams.onScreenOffset = offset;
			if (drawerListener != null)
				drawerListener.onDrawerSlide(drawerView, offset);
			invalidate();
			return result;
		}

		@Override
		public void onAnimationCancel(Animator animator) {
			onAnimationEnd(animator);
		}

		/**
		 * Also reached from cancel, so a cancelled slide snaps its drawer to fully open or fully
		 * closed.
		 */
		@Override
		public void onAnimationEnd(Animator animator) {
			// Detaching keeps this handler from getting further callbacks from the animator.
			animator.removeAllListeners();
			float offset = isClosing ? 0f : 1f;
			LayoutParams drawerParams = (LayoutParams) drawerView
					.getLayoutParams();
			drawerParams.onScreenOffset = offset;
			drawerParams.isOpen = !isClosing;
			if (drawerListener != null) {
				drawerListener.onDrawerSlide(drawerView, offset);
				drawerListener.onDrawerStateChanged(1);
				if (isClosing)
					drawerListener.onDrawerClosed(drawerView);
				else
					drawerListener.onDrawerOpened(drawerView);
			}
			// Closing one drawer may leave another open, so the flag is recomputed; opening always
			// leaves one open.
			if (isClosing) {
				updateDrawerOpen();
				drawerView.setVisibility(INVISIBLE);
			} else {
				drawerOpen = true;
			}
			currentAnimator = null;
			invalidate();
		}

		@Override
		public void onAnimationStart(Animator animator) {
			if (drawerListener != null)
				drawerListener.onDrawerStateChanged(0);
		}
	}

	/**
	 * Moves a drawer to a given offset against its anchor and turns finger movement into offset
	 * changes, starting the settle animation on release.
	 */
	class DrawerOffsetHelper {

		int gravity;
		View anchorView;
		View drawerView;
		int drawerWidth;
		int drawerHeight;

		/**
		 * An open drawer measures drags against its own size, a closed one against the anchor's
		 * size, so dragging a closed drawer across the whole anchor opens it fully.
		 */
		DrawerOffsetHelper(View anchorView, View drawerView) {
			this.anchorView = anchorView;
			this.drawerView = drawerView;
			gravity = ((LayoutParams) this.drawerView
					.getLayoutParams()).edge;
			if (((LayoutParams) this.drawerView.getLayoutParams()).isOpen) {
				drawerWidth = this.drawerView.getWidth();
				drawerHeight = this.drawerView.getHeight();
			} else {
				drawerWidth = this.anchorView.getWidth();
				drawerHeight = this.anchorView.getHeight();
			}

		}

		/**
		 * Left and top drawers sit at (offset - 1) times their size, right and bottom ones at the
		 * anchor size minus size times offset. At 0.25 a left drawer 800 wide sits at -600; a
		 * right one in a 1080 anchor sits at 880.
		 */
		void setOffset(float poffset) {
			if (isHorizontalEdge(gravity)) {
				if (isVerticalEdge(gravity))
					drawerView.setX((poffset - 1.0f)
							* (float) drawerView.getWidth());
				else
					drawerView
							.setX(anchorView.getWidth() - drawerView.getWidth()
									* poffset);
			} else {
				if (isVerticalEdge(gravity))
					drawerView.setY((poffset - 1.0f)
							* (float) drawerView.getHeight());
				else
					drawerView
							.setY(anchorView.getHeight()
									- drawerView.getHeight() * poffset);
			}
			((LayoutParams) drawerView.getLayoutParams()).onScreenOffset = poffset;
			if (drawerListener != null) {
				drawerListener.onDrawerSlide(drawerView, poffset);
			}
			invalidate();
		}

		/**
		 * Converts the movement between two positions on the drawer's axis into an offset change;
		 * isOver marks the release step.
		 */
		void handleDrag(float precedePosition, float postPosition,
				boolean isOver) {
			LayoutParams lp = (LayoutParams) drawerView
					.getLayoutParams();
			// The start offset is read from the params rather than cached, since setOffset and the
			// animation both write it.
			final float precedePoffset = lp.onScreenOffset;
			if (0.0f == precedePoffset)
				drawerView.setVisibility(VISIBLE);
			float dragRatio;
			if (this.isHorizontal())
				dragRatio = (postPosition - precedePosition)
						/ (float) drawerWidth;
			else
				dragRatio = (postPosition - precedePosition)
						/ (float) drawerHeight;
			// Left and top drawers open when the finger moves in the positive direction, right and
			// bottom ones when it moves in the negative direction. A closed left drawer in a 1080
			// anchor dragged 270 right gets 0.25.
			float poffset = isVerticalEdge(gravity)
					? precedePoffset + dragRatio
					: precedePoffset - dragRatio;
			// A step that would leave 0..1 is clamped, so the offset never leaves that range. A
			// release step is clamped too, and the settle animation still starts.
			poffset = Math.max(0.0f, Math.min(1.0f, poffset));
			if (!isOver) {
				setOffset(poffset);
				return;
			}
			// On release, settle open or closed depending on how far the drawer was dragged
			boolean isClosing;
			// An open drawer stays open only at 0.65 or more; a closed drawer opens only above
			// 0.25. A closed drawer released at 0.3 slides open.
			if (((LayoutParams) drawerView
					.getLayoutParams()).isOpen)
				isClosing = poffset < 0.65;
			else
				isClosing = !(poffset > 0.25);
			startSlideAnimation(anchorView, drawerView,
					isHorizontalEdge(gravity), isVerticalEdge(gravity),
					isClosing, poffset);
			if (drawerListener != null)
				drawerListener.onDrawerSettling(!isClosing);
		}

		boolean isHorizontal() {
			return isHorizontalEdge(gravity);
		}

	}

	/**
	 * Receives gestures from the GestureDetector and passes positions along the drag axis to the
	 * current helper.
	 */
	class DrawerGestureHandler extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Last position on the drag axis; -1 means no drag is in progress, and updates are ignored
		 * until a down sets it.
		 */
		float lastPosition = -1;

		private void updateDragPosition(float position, boolean over) {
			if (-1 == lastPosition)
				return;
			dragHelper.handleDrag(lastPosition, position, over);
			lastPosition = position;
		}

		/**
		 * Handles the detector's down events and also up and cancel events passed in directly by
		 * forwardToGestureDetector.
		 */
		@Override
		public boolean onDown(MotionEvent ev) {
			if (dragHelper == null) {
				return false;
			}
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (dragHelper.isHorizontal())
					lastPosition = ev.getX();
				else
					lastPosition = ev.getY();

				return true;
			// The release position is applied as a final step with isOver true, which starts the
			// settle animation, and tracking stops.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				updateDragPosition(
						dragHelper.isHorizontal() ? ev.getX()
								: ev.getY(), true);
				lastPosition = -1;
				return true;
			}
			return super.onDown(ev);
		}

		/**
		 * Only the current position of the second event is used; the distance arguments are
		 * ignored because lastPosition holds the previous position.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			if (dragHelper == null) {
				return false;
			}
			updateDragPosition(
					dragHelper.isHorizontal() ? e2.getX() : e2
							.getY(), false);
			return true;
		}
	}
}
