/*
 * Renders and drives a horizontally scrolling gallery of OpenGL tab cards kept in two sets,
 * primary and secondary. activeCards points at the set being shown, and indexPerSide keeps a
 * current index for each set. Touch callbacks choose an Action on the shared
 * MultiWindowStateManager and start an animation there; the manager then calls onAnimatStart,
 * onAnimatUpdate and onAnimatEnd, which move cards frame by frame and then commit removals, index
 * changes or a set switch. Cards are laid out from galleryRect, one step of galleryRect.width() +
 * cardGap apart, and a Listener hears of clicks, removals and index changes. setViewSize and
 * setStateManager must both run before setAdapter, because initCards lays cards out from the view
 * size and updateIndicator reads the manager's state.
 */
package com.drarivik.browser.tabswitch.gl_draw;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.armorfly.premium.R;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.tabswitch.MultiWindowStateManager;
import com.drarivik.browser.tabswitch.MultiWindowStateManager.Action;
import com.drarivik.browser.tabswitch.MultiWindowStateManager.State;
import com.drarivik.browser.tabswitch.SwipeUtils;
import com.drarivik.browser.tabswitch.gl_draw.data.GLBitmapCache;
import com.drarivik.browser.tabswitch.gl_draw.data.GLBitmapData;
import com.drarivik.browser.tabswitch.gl_draw.data.GLTabDataManager;
import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.drarivik.browser.tabswitch.gl_draw.glview.GLBackground;
import com.drarivik.browser.tabswitch.gl_draw.glview.GLIndicator;
import com.drarivik.browser.tabswitch.gl_draw.glview.GLView;
import com.drarivik.browser.ui.widget.VibrateHelper;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.chromium.base.ThreadUtils;

public class GLTabGallery extends GLView implements
		MultiWindowStateManager.OnAnimatListener {

	/**
	 * Bit values for touchFlags; hasFlag(FLAG_NONE) is true for any value, since masking with 0
	 * always gives 0.
	 */
	private int FLAG_NONE = 0;
	private int FLAG_SCROLL = 1;
	private int FLAG_CLICK = 2;

	/**
	 * Reset by onTouchDown and onScrollEnd; onLongPress adds FLAG_SCROLL so that a click ending
	 * the same gesture does not unfold a folded stack.
	 */
	private int touchFlags = FLAG_NONE;
	/**
	 * Current index per set, slot 0 or slot 1, -1 until initCards fills it from
	 * Adapter.getStartIndex. getCurrentIndex picks the slot by whether the secondary list is
	 * shown, while setCurrentIndexMode picks it by the reversed field.
	 */
	private int[] indexPerSide = {-1, -1};
	/**
	 * Card being dragged or flung vertically, or the target of rotateToIndex; -1 when none.
	 * onScroll and onFling set it once per gesture, and the handler that finishes the animation
	 * clears it.
	 */
	private int pendingIndex = -1;
	/**
	 * Card whose title area was clicked, kept until onDeleteFinished removes it.
	 */
	private int deleteIndex = -1;
	/**
	 * Home rectangle of the current card: viewWidth wide and viewHeight tall, centered on x = 0,
	 * bottom at depthOffset. Every layout offsets copies of it.
	 */
	private final RectF galleryRect = new RectF();
	/**
	 * Live bounds of the current card, kept in step by moveCards and the slide animation; flingX
	 * and flingY measure from it.
	 */
	private RectF selectedRect = new RectF();
	/**
	 * Extra per-index distance used while entering or exiting, scaled by (1 - progress);
	 * setViewSize derives it.
	 */
	private float cardSpacing = 0.5f;
	/**
	 * Added to card width to give the step between neighbours; setViewSize derives it from
	 * focusDistance, and it can be negative, which makes neighbours overlap.
	 */
	private float cardGap = -0.2f;
	private float depthOffset = 0f;
	private float focusDistance = 0f;
	private float topOffset;
	private boolean reversed = false;
	private ArrayList<GLTabCard> primaryCards = new ArrayList<GLTabCard>();
	private ArrayList<GLTabCard> secondaryCards = new ArrayList<GLTabCard>();
	private ArrayList<GLTabCard> activeCards = primaryCards;
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Built by computeReorderMap: reorderMap[i] == i marks a card that the slide and fold layouts
	 * move, -1 a card they skip.
	 */
	private int[] reorderMap = null;
	private int visibleCount = 2;
	/**
	 * Step between cards when fully folded or packed during a switch, read from resources.
	 */
	private float foldedPadding = 0;
	/**
	 * Displacement at which getFoldFactor reaches 0; snapToCenterY removes a card pushed more than
	 * half of it.
	 */
	private float foldHeight;
	private static float flingThreshold = 200;
	private static long animDuration = 500;
	private static long shortAnimDuration = 200;
	private static long delayDuration = 100;

	private Paint bitmapPaint = new Paint();
	private Paint fillPaint = new Paint();
	/**
	 * halfWidth and bottomY bound the band that isVisible tests: x from -halfWidth to width -
	 * halfWidth, y from -bottomY to 0. layoutForProgress sets both.
	 */
	private float halfWidth = 0;
	private float bottomY = 0;
	/**
	 * Source rectangle the current card grows from on entry and shrinks back to on exit.
	 */
	private RectF initialRect = new RectF();
	private Interpolator decelerator = new DecelerateInterpolator();
	private GLBackground background;
	private Adapter adapter;
	private MultiWindowStateManager stateManager;
	private Context context = null;
	private Resources resources = null;
	private Listener listener;
	private GLIndicator indicator;
	private float indicatorHeight;
	private MultiWindowController switchCallback;
	private float titleTextHeight;

	/**
	 * The indicator only exists after initCards, so layoutForProgress and updateIndicator cannot
	 * run before setAdapter.
	 */
	public GLTabGallery(Context context) {
		super();
		background = new GLBackground();
		this.context = context;
		resources = context.getResources();
		foldedPadding = resources
				.getDimension(R.dimen.tabgallery_folded_items_padding);
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setColor(Color.WHITE);
		fillPaint.setColor(Color.WHITE);
		indicatorHeight = resources
				.getDimension(R.dimen.tabgallery_indictor_paddingY)
				+ resources
						.getDimension(R.dimen.tabgallery_indictor_height);
		setTopOffset(0);
	}

	/**
	 * Neighbour after the current card, or before it when current is last; with 3 cards, current 0
	 * gives 1 and current 2 gives 1.
	 */
	private int getAdjacentIndex() {
		return getCurrentIndex() == activeCards.size() - 1 ? getCurrentIndex() - 1
				: getCurrentIndex() + 1;
	}

	/**
	 * Pulls an index left past the end back to the last card, e.g. 2 becomes 1 once only two cards
	 * remain.
	 */
	private int getClampedIndex() {
		return getCurrentIndex() >= activeCards.size() ? activeCards.size() - 1
				: getCurrentIndex();
	}

	private int getCurrentIndex() {
		return getIndexForMode(isShowingSecondary());
	}

	/**
	 * ArrayList.equals compares contents, so this is true whenever both lists hold equal cards,
	 * including when both are empty.
	 */
	private boolean isShowingSecondary() {
		return secondaryCards.equals(activeCards);
	}

	/**
	 * Divides the span from the first card's left edge to the last card's right edge into equal
	 * slots and maps galleryRect's center into one. Example: first.left -300, last.right 900 and 3
	 * cards give slots of 400; center 0 yields 300 / 400 = 0.75, truncated to 0. Returns -1 only
	 * for an empty set.
	 */
	private int getIndexAtCenter() {
		if (activeCards.isEmpty()) {
			return -1;
		}
		float center = galleryRect.centerX();
		RectF first = activeCards.get(0).getBounds();
		if (center <= first.left) {
			return 0;
		}
		RectF last = activeCards.get(activeCards.size() - 1).getBounds();
		if (center >= last.right) {
			return activeCards.size() - 1;
		}
		float total = last.right - first.left;
		return (int) ((center - first.left) / (total / activeCards.size()));

	}

	/**
	 * gap is the distance between consecutive card left edges and size one indicator segment; the
	 * first card's center is scaled by size / gap. Example: width 1080, 3 cards, gap 1000, first
	 * center -1000 give size 360 and offset 360. While folded, visibility is left to the fold
	 * animation.
	 */
	private void updateIndicator() {
		float offset = 0;
		float size = 0;
		if (activeCards.size() > 1) {
			float gap = (activeCards.get(activeCards.size() - 1).getBounds().left - activeCards
					.get(0).getBounds().left)
					/ (activeCards.size() - 1);
			size = getWidth() / activeCards.size();
			offset = -activeCards.get(0).getBounds().centerX() * size / gap;
		} else {
			size = getWidth();
			offset = 0;
		}

		indicator.setScroll(offset, size);
		if (stateManager.getState() != State.Folded) {
			indicator.setIndicatorVisible(activeCards.size() > 1);
		}
	}

	/**
	 * Animates the value from 1 down to foldedPadding over the normal step; layoutSwitchCards
	 * multiplies the step by the manager's progress, so cards end foldedPadding apart. With
	 * padding 40 and step 1000 the end value is 0.04. Only cards marked by computeReorderMap move.
	 */
	private void foldCards() {
		stateManager.setAction(Action.Folding);
		stateManager.setState(State.Folded);
		computeReorderMap(visibleCount);

		float progress = foldedPadding / (galleryRect.width() + cardGap);
		stateManager.animate(1f, progress, animDuration);
	}

	/**
	 * Same end points as foldCards in reverse; onAnimatEnd restores titles and returns to Normal.
	 */
	private void unfoldCards() {
		stateManager.setAction(Action.Unfolding);
		float progress = foldedPadding / (galleryRect.width() + cardGap);

		stateManager.animate(progress, 1f, animDuration);
	}

	/**
	 * Rotates to the card covering galleryRect's center; callers check that the set is non-empty,
	 * since -1 would make rotateToIndex's get throw.
	 */
	private void snapToCenterIndex() {
		rotateToIndex(getIndexAtCenter());
	}

	/**
	 * Uses the dragged card in Normal, otherwise the current card, and measures how far its top
	 * has left galleryRect.top. Up to half of foldHeight it animates back by that distance; beyond
	 * that it flings the card out. With viewHeight 1000, foldHeight is 800: a displacement of 300
	 * snaps back and 500 removes.
	 */
	private void snapToCenterY() {
		int index = stateManager.getState() != State.Normal ? getCurrentIndex()
				: pendingIndex;

		float distance = galleryRect.top
				- activeCards.get(index).getBounds().top;
		if (distance <= foldHeight / 2.0f) {
			stateManager.setAction(Action.ShiftingToCenterY);
			stateManager.animate(0f, distance, shortAnimDuration);
		} else {
			flingY(flingThreshold);
		}
	}

	private void snapToCurrent() {
		rotateToIndex(getIndexAtCenter());
	}

	/**
	 * In Normal, ShiftAfterFlingY slides neighbours one step into the gap, or the card is removed
	 * at once when there is no more than one card. In Folded the whole stack was flung, so every
	 * card is removed, state returns to Normal and the listener is told that all are gone.
	 */
	private void onFlingFinished() {
		stateManager.setAction(Action.None);
		if (stateManager.getState() == State.Normal) {
			stateManager.setAction(Action.ShiftAfterFlingY);
			if (activeCards.size() > 1) {
				stateManager.animate(0f, galleryRect.width() + cardGap,
						shortAnimDuration + delayDuration);
			} else {
				onShiftAfterFling();
			}
		} else if (stateManager.getState() == State.Folded) {
			stateManager.setState(State.Normal);
			for (GLTabCard card : activeCards) {
				removeChild(card);
			}
			activeCards.clear();
			if (listener != null) {
				listener.onCardEvent(4, 1, getCardCount());
				listener.onAllCardsRemoved();
			}
		}

	}

	/**
	 * selectedRect is taken from the newly current card so later flings measure from it;
	 * pendingIndex is read before it is cleared.
	 */
	private void onRotateFinished() {
		stateManager.setAction(Action.None);
		setCurrentIndexMode(pendingIndex);
		pendingIndex = -1;
		selectedRect.set(activeCards.get(getCurrentIndex()).getBounds());
		if (listener != null) {
			listener.onCardEvent(1, 1, getCurrentIndex());
			listener.onIndexChanged(getCurrentIndex());
		}
		stateManager.setState(State.Normal);
	}

	/**
	 * Keeps the same card current: removing the current card clamps the index, and removing an
	 * earlier one shifts it down, e.g. current 3 with 1 removed gives 2. pendingIndex is cleared
	 * only after the listener has received it.
	 */
	private void onShiftAfterFling() {
		if (stateManager.getState() == State.Normal) {
			stateManager.setAction(Action.None);
			removeCardAt(pendingIndex);

			if (pendingIndex == getCurrentIndex()) {
				if (activeCards.size() > 0) {
					setCurrentIndexMode(getClampedIndex());
					selectedRect
							.set(activeCards.get(getCurrentIndex()).getBounds());
				} else {
					selectedRect.set(0f, 0f, 0f, 0f);
				}
			} else if (pendingIndex < getCurrentIndex()) {
				setCurrentIndexMode(getCurrentIndex() - 1);
			}
			if (listener != null) {
				listener.onCardEvent(3, 1, pendingIndex);
				listener.onCardRemoved(pendingIndex);
				if (activeCards.size() > 0) {
					listener.onIndexChanged(getCurrentIndex());
				}
			}
			pendingIndex = -1;
		}
	}

	/**
	 * In Normal the gap around deleteIndex closes while onAnimatUpdate shrinks that card; in
	 * Folded a title click removes the whole stack by flinging it out.
	 */
	private void onClickDelete() {
		stateManager.setAction(Action.ClickDeleting);

		if (stateManager.getState() == State.Normal) {
			stateManager.animate(0f, galleryRect.width() + cardGap,
					shortAnimDuration + delayDuration);
		} else if (stateManager.getState() == State.Folded) {
			flingY(flingThreshold);
		}
	}

	/**
	 * Neighbours have slid into the gap, so selectedRect and, when a listener is set, the current
	 * index follow the card now at galleryRect's center. A Folded deletion clears the set and
	 * refreshes the layout.
	 */
	private void onDeleteFinished() {
		if (stateManager.getState() == State.Normal) {
			stateManager.setAction(Action.None);
			removeCardAt(deleteIndex);
			if (activeCards.size() > 0) {
				selectedRect
						.set(activeCards.get(getIndexAtCenter()).getBounds());
			}
			if (listener != null) {
				setCurrentIndexMode(getIndexAtCenter());
				listener.onCardEvent(3, 2, deleteIndex);
				listener.onCardRemoved(deleteIndex);
				if (activeCards.size() > 0) {
					listener.onIndexChanged(getCurrentIndex());
				}
			}

		} else if (stateManager.getState() == State.Folded) {
			stateManager.setState(State.Normal);
			stateManager.setAction(Action.None);
			activeCards.clear();
			refreshLayout();
			if (listener != null) {
				listener.onAllCardsRemoved();
			}
		}
	}

	/**
	 * Shows the set chosen by reversed and hides the other with zero alpha. The current card and
	 * one neighbour on each side are parked 2 × viewWidth to one side, foldedPadding / 2 apart, at
	 * zero scale and alpha, for the slide to bring in; other cards get empty bounds. Example:
	 * viewWidth 1080, foldedPadding 40, reversed false, the card after current: offset -2160 + 20.
	 */
	private void switchToSecondaryCards() {
		ArrayList<GLTabCard> newCards = reversed ? secondaryCards
				: primaryCards;
		ArrayList<GLTabCard> hiddenCards = newCards != secondaryCards ? secondaryCards
				: primaryCards;

		activeCards = newCards;
		for (GLTabCard card : hiddenCards) {
			card.setAlpha(0f);
		}

		setCurrentIndexMode(adapter.getStartIndex(reversed));
		stateManager.setAction(Action.SwitchingIn);
		computeReorderMap(1);
		for (int i = 0; i < activeCards.size(); i++) {
			GLTabCard card = activeCards.get(i);
			RectF bounds = new RectF(this.galleryRect);
			if (reorderMap[i] != i) {
				bounds.setEmpty();
				card.setBounds(bounds, isVisible(bounds));
			} else {
				float offset = -1 * 2 * viewWidth;

				if (reversed)
					offset *= -1;
				bounds.offset(offset + foldedPadding / 2.0f
						* (i - getCurrentIndex()), 0f);

				card.setBounds(bounds, isVisible(bounds));
				card.setScale(0f);
				card.setAlpha(0f);
			}
		}
	}

	/**
	 * Mirrors switchToSecondaryCards with the set and start index taken for !reversed, and leaves
	 * the action at None.
	 */
	private void switchToPrimaryCards() {
		ArrayList<GLTabCard> newCards = !reversed ? secondaryCards
				: primaryCards;
		ArrayList<GLTabCard> hiddenCards = newCards != secondaryCards ? secondaryCards
				: primaryCards;

		activeCards = newCards;
		for (GLTabCard card : hiddenCards) {
			card.setAlpha(0f);
		}

		setCurrentIndexMode(adapter.getStartIndex(!reversed));
		stateManager.setAction(Action.None);
		computeReorderMap(1);
		for (int i = 0; i < activeCards.size(); i++) {
			GLTabCard card = activeCards.get(i);
			RectF bounds = new RectF(this.galleryRect);
			if (reorderMap[i] != i) {
				bounds.setEmpty();
				card.setBounds(bounds, isVisible(bounds));
			} else {
				float offset = -1 * 2 * viewWidth;

				if (reversed)
					offset *= -1;
				bounds.offset(offset + foldedPadding / 2.0f
						* (i - getCurrentIndex()), 0f);

				card.setBounds(bounds, isVisible(bounds));
				card.setScale(0f);
				card.setAlpha(0f);
			}
		}
	}

	/**
	 * When the manager reports the switch complete, reversed flips and
	 * MultiWindowController.setIncognito receives the new value. The set reversed selects then
	 * becomes active at its start index in the normal step layout, the other set is hidden, and
	 * the action is reset to None through postAction.
	 */
	private void finishSlide() {
		if (stateManager.isSwitchComplete()) {
			this.reversed = !this.reversed;
			MultiWindowController.setIncognito(this.reversed);
		}
		activeCards = this.reversed ? secondaryCards : primaryCards;
		setCurrentIndexMode(adapter.getStartIndex(reversed));
		resetCardsLayout();

		ArrayList<GLTabCard> hiddenCards = activeCards == secondaryCards ? primaryCards
				: secondaryCards;
		for (GLTabCard card : hiddenCards) {
			card.setAlpha(0f);
		}

		stateManager.postAction(new Runnable() {
			public void run() {
				stateManager.setAction(Action.None);
			}
		});
	}

	private void setIndexForMode(boolean reversed, int index) {
		int i = reversed ? 1 : 0;
		indexPerSide[i] = index;
	}

	private final boolean hasFlag(int f) {
		return (touchFlags & f) == f;
	}

	private int getIndexForMode(boolean reversed) {
		return indexPerSide[reversed ? 1 : 0];
	}

	/**
	 * Agrees with getCurrentIndex as long as activeCards is the set that reversed selects.
	 */
	private void setCurrentIndexMode(int currentIndex) {
		setIndexForMode(reversed, currentIndex);
	}

	private boolean isVisible(RectF bounds) {
		return bounds.intersects(-halfWidth, -bottomY, getWidth() - halfWidth,
				0f);
	}

	/**
	 * bottomY blends from initialRect.bottom at 0 to (getHeight() + viewHeight) / 2 at 1; e.g.
	 * heights 1800 and 1200 with bottom 600 give 1050 at 0.5. The strip reserved for the indicator
	 * grows with progress, and the background sits above it, padding[1] tall.
	 */
	private void layoutForProgress(float progress) {
		halfWidth = getWidth() / 2f;

		bottomY = (1f - progress) * initialRect.bottom + progress
				* (getHeight() + viewHeight) / 2f;

		indicatorHeight = (resources
				.getDimension(R.dimen.tabgallery_indictor_paddingY) + resources
				.getDimension(R.dimen.tabgallery_indictor_height))
				* progress;
		int[] padding = background.getPadding();
		background.setBounds(new RectF(0f, this.bottomY - this.indicatorHeight
				- padding[1], getWidth(), bottomY - this.indicatorHeight));
		// This local holds the unscaled height and shadows the scaled field, so the indicator
		// keeps full height at the bottom.
		float indicatorHeight = resources
				.getDimension(R.dimen.tabgallery_indictor_height);
		RectF indicatorBounds = new RectF(0f, bottomY - indicatorHeight,
				getWidth(), bottomY);
		indicator.setBounds(indicatorBounds);
	}

	/**
	 * Animates from distance to 0; each update shifts all cards by to - from, so they move
	 * -distance in total and the chosen card lands on galleryRect.left. A zero distance finishes
	 * at once and still commits the index.
	 */
	private void rotateToIndex(int index) {
		float distance = activeCards.get(index).getBounds().left
				- galleryRect.left;
		stateManager.setAction(Action.Rotating);
		this.pendingIndex = index;
		if (distance != 0f) {
			stateManager.animate(distance, 0f, shortAnimDuration);
		} else {
			onRotateFinished();
		}
	}

	private void startScrollX(float x) {
		stateManager.setAction(Action.ScrollingX);

		shiftCards(0, activeCards.size() - 1, x, 0);
		GLRender.requestRender(true);
	}

	/**
	 * Out-of-range indices, including -1, are ignored.
	 */
	private void removeCardAt(int index) {
		if (index < 0 || activeCards.size() <= index)
			return;
		GLTabCard card = activeCards.get(index);
		removeChild(card);
		activeCards.remove(card);
	}

	/**
	 * Marks cards within visible - 1 of current plus the first card beyond that on each side; the
	 * rest stay -1. With 6 cards and current 2, visible 2 marks 0 to 4, visible 1 marks 1 to 3. An
	 * empty set keeps the previous map.
	 */
	private void computeReorderMap(int visible) {
		if (activeCards.isEmpty())
			return;

		this.reorderMap = new int[activeCards.size()];
		for (int j = 0; j < this.activeCards.size(); j++) {
			this.reorderMap[j] = -1;
		}

		for (int j = getCurrentIndex(); j >= 0; j--) {
			int absDistance = getCurrentIndex() - j;
			if (absDistance <= visible - 1) {
				this.reorderMap[j] = j;
			} else if (absDistance > visible - 1) {
				this.reorderMap[j] = j;
				break;
			}
		}

		// Capping the start at the last index makes this loop re-mark only current when current is
		// last.
		for (int j = Math.min(getCurrentIndex() + 1, activeCards.size() - 1); j < activeCards
				.size(); j++) {
			int absDistance = j - getCurrentIndex();
			if (absDistance <= visible - 1) {
				this.reorderMap[j] = j;
			} else if (absDistance > visible - 1) {
				this.reorderMap[j] = j;
				break;
			}
		}

	}

	/**
	 * Searches from the highest index down, so the later card wins where bounds overlap.
	 */
	private int findCardAt(float x, float y) {
		int i = this.activeCards.size() - 1;

		for (; i >= 0; i--) {
			if (this.activeCards.get(i).containsPoint(x, y)) {

				return i;
			}
		}
		return -1;
	}

	/**
	 * Normal moves only the pending card, Folded the whole stack. A step that would take the
	 * leading card's top past galleryRect.top is dropped entirely; alpha and scale come from
	 * getFoldFactor of the displacement before this step.
	 */
	private void scrollY(float scrollY) {
		stateManager.setAction(Action.ScrollingY);

		int leftIndex = 0;
		int rightIndex = 0;
		if (stateManager.getState() == State.Normal) {
			leftIndex = rightIndex = pendingIndex > activeCards.size() ? activeCards
					.size() : pendingIndex;
		} else if (stateManager.getState() == State.Folded) {
			leftIndex = 0;
			rightIndex = activeCards.size() - 1;
		}
		if (activeCards.get(leftIndex).getBounds().top + scrollY > galleryRect.top) {
			return;
		}

		float distance = galleryRect.top
				- activeCards.get(leftIndex).getBounds().top;

		moveCards(leftIndex, rightIndex, 0f, scrollY, getFoldFactor(distance));
		GLRender.requestRender(true);
	}

	/**
	 * SwipeUtils turns 0.6 × velocity into a distance; the target for the current card's center is
	 * rounded to a multiple of the step, with a half-step bias in the fling direction. Example:
	 * step 850, 3 cards, current 1, center 0, distance 3000: round(3000 / 850 + 0.5) = 4, target
	 * 3400.
	 */
	private void flingX(float velocityX) {
		boolean forceOvershoot = true;
		stateManager.setAction(Action.FlingX);
		float gap = galleryRect.width() + cardGap;

		float flingDistance = (float) SwipeUtils.toFlingDistance(context,
				(int) (velocityX * 0.6));
		float centerX = selectedRect.centerX();
		float fDestX = Math.round((flingDistance * Math.signum(velocityX) + centerX)
				/ gap + Math.signum(velocityX) * 0.5) * gap;

		// Clamp the target to the first or last card; overshoot only when clamped.
		float destX;
		// Positive velocity is capped at current × step, where the first card reaches center;
		// negative velocity at -(size - current - 1) × step, where the last card does. In the
		// example 3400 - 850 is not negative, so destX becomes 850 with overshoot.
		if (Math.signum(velocityX) > 0f) {
			float overflow = fDestX - getCurrentIndex() * gap;
			if (overflow >= 0f) {
				overflow = 0f;
			} else {
				forceOvershoot = false;
			}
			destX = overflow + getCurrentIndex() * gap;
		} else {
			float overflow = fDestX + (activeCards.size() - getCurrentIndex() - 1) * gap;
			if (overflow <= 0f) {
				overflow = 0f;
			} else {
				forceOvershoot = false;
			}
			destX = overflow - (activeCards.size() - getCurrentIndex() - 1) * gap;
		}

		float distance = destX - selectedRect.centerX();

		long duration = SwipeUtils
				.toFlingDuration(context, Math.abs(distance));
		stateManager.animate(0f, distance, duration);

		if (forceOvershoot) {
			stateManager.setInterpolator(new OvershootInterpolator());
		}
	}

	/**
	 * Like findCardAt but against title areas; onClick treats a hit here as a delete request.
	 */
	private int findPressedCard(float x, float y) {
		int i = this.activeCards.size() - 1;

		for (; i >= 0; i--) {
			if (this.activeCards.get(i).containsTitlePoint(x, y)) {

				return i;
			}
		}
		return -1;
	}

	/**
	 * Animates from 0 to -getWidth() - selectedRect.centerY(); update handlers add each delta to y
	 * for the pending card or the stack.
	 */
	private void flingY(float velocityY) {
		stateManager.setAction(Action.FlingY);

		float bottom = -getWidth() - selectedRect.centerY();
		stateManager.animate(0f, bottom, shortAnimDuration);
	}

	/**
	 * 1 at no displacement, falling linearly to 0 at foldHeight; 200 with foldHeight 800 gives
	 * 0.75. moveCards applies it as both alpha and scale.
	 */
	private final float getFoldFactor(float distance) {
		return (1.0f - Math.min(Math.max(distance / foldHeight, 0f), 1f));
	}

	/**
	 * True when |dx| is at least 1.732 × |dy|; dy of 0 with non-zero dx gives infinity and true,
	 * and both 0 give NaN and false.
	 */
	private final boolean isMostlyVertical(float dx, float dy) {
		return Math.abs(dx / dy) >= 1.732;
	}

	/**
	 * Modes are ordered {!reversed, reversed}, so the loop ends with activeCards on the set
	 * reversed selects. Each card gets the shared vertices and texture coords, placeholder and
	 * real thumbnails, the folded bitmap and a title, at alpha 0; only the shown set's current
	 * card becomes opaque. The indicator is added last and laid out at full progress.
	 */
	private void initCards() {
		adapter.getCount(this.reversed);
		selectedRect.set(-viewWidth / 2.0f, -this.viewHeight, viewWidth / 2.0f,
				0f);
		selectedRect.offset(0f, depthOffset);
		galleryRect.set(selectedRect);
		boolean modes[] = {!reversed,reversed};
		Rect thumbSize = new Rect(0, 0, (int) getWidth(), (int) getHeight());
		GLTabDataManager instance = GLTabDataManager.getInstance();
		Bitmap bitmap = instance.getDefaultBitmap();
		background.setBitmap(new GLBitmapData(bitmap), false);
		background.setScaleType(GLBackground.ScaleType.FitXY);

		float textureVertices[] = instance.getVertices();
		float textureCoords[] = instance.getTexCoords();

		for (boolean reversed : modes) {
			setIndexForMode(reversed, adapter.getStartIndex((reversed)));
			activeCards = reversed ? secondaryCards : primaryCards;
			int cardCount = adapter.getCount(reversed);
			activeCards.clear();
			if (cardCount > 0) {
				for (int i = 0; i < cardCount; i++) {
					GLTabCard card = new GLTabCard(thumbSize, new int[] {
							this.viewWidth, this.viewHeight });
					card.setBitmap(adapter.getEmptyThumbnail(),
							textureVertices, textureCoords);
					card.setThumbnail(adapter.getThumbnail(i, reversed));
					card.setFoldedBitmap(adapter.getFoldedThumbnail());

					setCardTitle(card, adapter.getTitle(i, reversed));

					card.setFocusDistance(focusDistance);
					card.setAlpha(0f);
					card.setTitleColor(new int[]{0xff202830});
					activeCards.add(card);
					addChild(card);
				}
			}
		}
		activeCards.get(getCurrentIndex()).setAlpha(1f);

		indicator = new GLIndicator();
		indicator.setInactiveColors(new int[] { 0x2fffffff });
		indicator.setActiveColors(new int[] { 0xffffffff });
		addChild(indicator);
		layoutForProgress(1f);
		updateIndicator();
	}

	/**
	 * Places cards one step apart around the current index at full alpha; a null or empty set is
	 * left alone.
	 */
	private void resetCardsLayout() {
		if (activeCards == null || activeCards.isEmpty())
			return;

		for (int i = 0; i < activeCards.size(); i++) {
			GLTabCard card = activeCards.get(i);
			RectF thumbRect = new RectF(this.galleryRect);
			thumbRect.offset((i - getCurrentIndex()) * (this.galleryRect.width() + cardGap), 0f);
			card.setFocusDistance(focusDistance);
			card.setAlpha(1f);
			card.setScale(255.0f);
			card.setBounds(thumbRect, isVisible(thumbRect));
		}
	}

	/**
	 * Title height is measured once from the bounds of "H" and cached. The title block sits above
	 * galleryRect.top, and adding bottomY moves the value out of card space, whose visible band
	 * runs from -bottomY to 0.
	 */
	public float getIndicatorTop() {
		float paddingY = resources
				.getDimension(isPortrait() ? R.dimen.tabgallery_title_port_vertical_padding
						: R.dimen.tabgallery_title_land_vertical_padding);
		if(titleTextHeight <= 0) {
			TextPaint textPaint = new TextPaint();
			textPaint.setTextSize(resources.getDimension(R.dimen.tabgallery_title_height));
			Rect bounds = new Rect();
			textPaint.getTextBounds("H", 0, 1, bounds);
			titleTextHeight = bounds.height();
		}
		float titleBlockHeight = paddingY * 2.0f + titleTextHeight;
		return galleryRect.top - titleBlockHeight + bottomY;
	}

	/**
	 * Starts switching between the two card sets; the duration depends on how
	 * many cards each set holds.
	 */
	public long startSwitchAnimation(boolean reversed) {
		// Both sets above one card give 900, one empty and the other not 400, one single and the
		// other larger 700, both single 500; both empty returns 400 with state untouched. With the
		// shown set empty the other set is switched in directly; otherwise SwitchingOut starts
		// with a one-card window.
		long duration = 400;
		this.reversed = reversed;

		int secondarySize = secondaryCards.size();
		int primarySize = primaryCards.size();

		if(secondarySize > 1 && primarySize > 1) {
			duration = 900;
		} else if((secondarySize >= 1 && primarySize == 0) || (secondarySize == 0 && primarySize >= 1)) {
			duration = 400;
		} else if(((secondarySize > 1 && primarySize == 1) || (secondarySize == 1 && primarySize > 1))) {
			duration = 700;
		} else if(secondarySize == 1 && primarySize == 1) {
			duration = 500;
		} else {
			return duration;
		}

		if (activeCards.isEmpty()) {
			if ((!isShowingSecondary() ? secondaryCards : primaryCards).isEmpty()) {
				stateManager.setAction(Action.None);

			} else {
				stateManager.setAction(Action.SwitchingIn);
				switchToSecondaryCards();

			}
		} else {
			stateManager.setAction(Action.SwitchingOut);
			computeReorderMap(1);
		}

		return duration;
	}

	/**
	 * Only Folded with Folding acts: the current card takes the folded-stack title, other titles
	 * are hidden, and the indicator is hidden, which updateIndicator keeps while folded.
	 */
	@Override
	public void onAnimatStart(float value) {
		if (activeCards.isEmpty())
			return;

		State state = stateManager.getState();
		Action action = stateManager.getAction();
		switch (state) {
		case Init:
			switch (action) {
			case Entering:
				break;
			case Exiting:
			}
			break;
		case Normal:
			switch (action) {
			case ScrollingX:
				break;
			case Rotating:
				break;
			case FlingX:
				break;
			case ScrollingY:

				break;
			case ShiftingToCenterY:

				break;
			case FlingY:
				break;
			case ShiftAfterFlingY:
				break;
			}
			break;
		case Folded:
			switch (action) {
			case ShiftingToCenterY:
				break;
			case FlingY:
				break;
			case FlingX:
				break;
			case Folding:
				for (int i = 0; i < this.activeCards.size(); i++) {
					GLTabCard card = this.activeCards.get(i);
					if (i == getCurrentIndex()) {
						setCardTitle(card, this.resources.getString(R.string.tabgallery_folded_items_title));

					} else {
						card.setTitleState(false, true);
					}
				}
				indicator.setIndicatorVisible(false);
				break;
			case Unfolding:
				break;
			}
			break;
		case Sliding:
			break;

		}
		GLRender.requestRender(true);
	}

	/**
	 * Most branches apply to - from, so positions accumulate from where the animation began and an
	 * interrupted animation leaves cards where they are.
	 */
	@Override
	public void onAnimatUpdate(float from, float to) {

		if (activeCards.isEmpty())
			return;

		State state = stateManager.getState();
		Action action = stateManager.getAction();

		switch (state) {

		case Init:
			switch (action) {
			case Exiting:
			case Entering: {

				// The overlay alpha runs from 0.5 at 0 to 1 at 1 when the primary set is shown.
				// Other cards sit a step plus (1 - to) × cardSpacing apart; step 852 and spacing
				// 1678 give 1691 at 0.5. The current card blends from an initialRect-sized box
				// centered on x = 0 with bottom 0 to selectedRect.
				layoutForProgress(to);
				if (!isShowingSecondary()) {
					getOverlay().setAlpha(1f - (1f - to) * 0.5f);
				}

				for (int i = 0; i < this.activeCards.size(); i++) {
					GLTabCard card = this.activeCards.get(i);
					if (getCurrentIndex() != i) {
						RectF thumbRect = new RectF(this.selectedRect);
						thumbRect
								.offset((i - getCurrentIndex())
										* (galleryRect.width() + cardGap + (1f - to)
												* cardSpacing), 0f);

						card.setBounds(thumbRect, isVisible(thumbRect));
						card.setAlpha(1f);
						card.setScale(1f);
					} else {
						float left = -this.initialRect.width() / 2.0f * (1f - to)
								+ this.selectedRect.left * to;
						float top = -this.initialRect.height() * (1f - to) + selectedRect.top
								* to;
						float right = this.initialRect.width() / 2.0f * (1f - to)
								+ this.selectedRect.right * to;
						float bottom = 0f * (1f - to) + this.selectedRect.bottom
								* to;

						RectF thumbRect = new RectF(left, top, right, bottom);
						card.setBounds(thumbRect, isVisible(thumbRect));
						card.setScale(to);
						card.setDepth(to);
					}
				}
			}
				break;
			case ClickDeleting:
				break;
			}
			break;
		case Sliding: {
			float progress = to;
			// Going forward, crossing 0.4 sets None and crossing 0.6 switches the incoming set in;
			// going backward, 0.4 sets SwitchingOut and 0.6 calls switchToPrimaryCards. progress
			// maps 0 to 0.4 onto 0 to 1 for SwitchingOut, and 0.6 to 1 onto 1 to 0 otherwise. The
			// action read before these crossings decides this frame.
			if (!secondaryCards.isEmpty() && !primaryCards.isEmpty()) {
				float switchBufferCenter = 0.6f;
				float deleteCenter = 0.4f;
				if (from < to) {
					if ((from <= deleteCenter && to >= deleteCenter)
							&& from != to) {
						stateManager.setAction(Action.None);
					}
					else if ((from <= switchBufferCenter && to >= switchBufferCenter) && from != to)
						switchToSecondaryCards();
				} else {
					if ((from >= deleteCenter && to <= deleteCenter)
							&& from != to) {
						stateManager.setAction(Action.SwitchingOut);
					}
					else if ((from >= switchBufferCenter && to <= switchBufferCenter) && from != to)
						switchToPrimaryCards();
				}
				if (action == Action.SwitchingOut) {
					progress = to / deleteCenter;
				} else {
					progress = (1f - to) / (1f - switchBufferCenter);
				}
			} else if (action == Action.SwitchingIn) {
				progress = 1 - to;
			}

			// Between the two halves the action is None and no card moves.
			if (action != Action.None) {
				// Below switchRegion of the eased value, the step shrinks linearly from full to
				// foldedPadding / 2. Above it, the packed cards slide by viewWidth × hideProgress
				// while fading and shrinking; value 0.8 gives 0.5 and a 540 shift at width 1080. A
				// single card has region 0 and only slides.
				float switchRegion = activeCards.size() == 1 ? 0f : 0.6f;
				float value = decelerator.getInterpolation(progress);
				int currentIndex = getCurrentIndex();

				for (int i = 0; i < this.activeCards.size(); i++) {
					if (this.reorderMap[i] != i)
						continue;
					GLTabCard card = this.activeCards.get(i);
					if (i == currentIndex)
						card.setTitleState(true, false);
					else {
						card.setTitleState(false, true);
					}

					RectF thumbBounds = new RectF(this.galleryRect);

					if (value < switchRegion) {
						float cardOffset = ((galleryRect.width() + cardGap)
								* (switchRegion - value) / switchRegion)
								+ (value / switchRegion) * foldedPadding / 2.0f;

						thumbBounds.offset((i - currentIndex) * cardOffset, 0f);
						card.setBounds(thumbBounds, isVisible(thumbBounds));
						card.setFolded(cardOffset > foldedPadding * 1.5f);
						card.setAlpha(1.f);
					} else {
						float hideProgress = (value - switchRegion) / (1f - switchRegion);
						thumbBounds.offset(foldedPadding / 2.0f
								* (i - currentIndex), 0f);
						card.setFolded(true);
						float hide = viewWidth * hideProgress * 1f;

						// Negative for SwitchingIn when not reversed or SwitchingOut when
						// reversed, positive otherwise.
						if (action == Action.SwitchingIn && !reversed
								|| action == Action.SwitchingOut && reversed) {
							hide *= -1f;
						}
						thumbBounds.offset(hide, 0f);
						card.setBounds(thumbBounds, isVisible(thumbBounds));
						card.setScale(1f - hideProgress);
						card.setAlpha(1f - hideProgress);

					}
					if (i == currentIndex)
						this.selectedRect.set(thumbBounds);
				}
			}

			break;
		}

		// FlingX and Rotating shift all cards; vertical actions move only the pending card, fading
		// by its displacement.
		case Normal:
			switch (action) {
				case FlingX:
				case Rotating:
					shiftCards(0, activeCards.size() - 1, to - from, 0);
					break;
				case FlingY:
				case ShiftingToCenterY: {
					float distance = galleryRect.top
							- activeCards.get(pendingIndex).getBounds().top;
					moveCards(pendingIndex, pendingIndex, 0f, to - from,
							getFoldFactor(distance));

					break;
				}
				case ClickDeleting:
				case ShiftAfterFlingY: {
					int index = this.deleteIndex;
					if (stateManager.getAction() == Action.ShiftAfterFlingY) {
						index = pendingIndex;
					}

					// Chooses the cards that slide one step into the removed card's place.
					// Removing the current card pulls from the side getAdjacentIndex picks;
					// removing a later card moves the cards after it toward lower x, an earlier
					// one moves those before it toward higher x.
					int leftIndex = 0;
					int rightIndex = 0;
					boolean increase = true;

					if (index == getCurrentIndex()) {
						int adjustedIndex = getAdjacentIndex();
						if (adjustedIndex > getCurrentIndex()) {
							leftIndex = adjustedIndex;
							rightIndex = activeCards.size() - 1;
							increase = false;
						} else {
							leftIndex = 0;
							rightIndex = adjustedIndex;
						}
					} else if (index > getCurrentIndex()) {
						leftIndex = index + 1;
						rightIndex = activeCards.size() - 1;
						increase = false;
					} else {
						leftIndex = 0;
						rightIndex = index - 1;
					}
					float offset = (increase ? 1 : -1) * (to - from);
					shiftCards(leftIndex, rightIndex, offset, 0);

					// A click delete also shrinks and fades the card by 1 - sqrt(fraction);
					// fraction 0.25 gives 0.5.
					if (stateManager.getAction() == Action.ClickDeleting) {
						float scale = 1.0f - (float) Math.sqrt(stateManager
								.getFraction());
						moveCards(index, index, 0f, 0f, scale);
					}
				}
					break;
			}
			break;

		// Vertical moves shift the whole stack, fading by selectedRect's displacement; moveCards
		// clamps the right index, so passing size is harmless. Folding and Unfolding lay out from
		// the manager's progress.
		case Folded:
			switch (action) {
			case ShiftingToCenterY: {
				float distance = galleryRect.top - selectedRect.top;
				moveCards(0, activeCards.size(), 0f, to - from, getFoldFactor(distance));
				break;
			}
			case FlingY: {
				float distance = galleryRect.top - selectedRect.top;
				moveCards(0, activeCards.size() - 1, 0f, to - from,
						getFoldFactor(distance));
				break;
			}
			case Unfolding:
			case Folding:
				layoutSwitchCards(to - from);
				break;
			}
			break;

		}

		updateIndicator();
		GLRender.requestRender(true);
	}

	public void setTopOffset(int topOffset) {
		this.topOffset = topOffset;
	}

	/**
	 * focusDistance is half the width over the tangent, less a share of height: 0.66 in portrait,
	 * 0.5 in landscape. The step width + cardGap then equals focusDistance × sin(0.1745...).
	 * Portrait 1080 × 1920: 6172 - 1267 = 4905, cardGap ≈ 852 - 1080 = -228, cardSpacing ≈ 1678.
	 * viewWidth / 2 is integer division.
	 */
	public void setViewSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		foldHeight = height * 0.8f;
		this.cardGap *= (float) width;
		this.cardSpacing *= (float) width;
		this.depthOffset = 2f;
		// 0.0872... rad = 5 degrees, 0.1745... rad = 10 degrees, 0.3490... rad = 20 degrees
		this.focusDistance = (float) (viewWidth / 2 / Math.tan(0.08726646259971647)
				- (1.0f - (isPortrait() ? 0.34f : 0.5f)) * viewHeight);
		this.cardGap = (float) (focusDistance * Math.sin(0.17453292519943295) - viewWidth);
		this.cardSpacing = (float) (focusDistance * Math.sin(0.3490658503988659));

	}

	void shiftCards(int leftIndex, int rightIndex, float dx, float dy) {
		moveCards(leftIndex, rightIndex, dx, dy, 1f);
	}

	/**
	 * Offsets cards in the inclusive range, clamped to valid indices, giving alpha and scale the
	 * same value; selectedRect follows the current card.
	 */
	void moveCards(int leftIndex, int rightIndex, float dx, float dy, float alpha) {
		for (int i = Math.max(0, leftIndex); i <= Math.min(
				this.activeCards.size() - 1, rightIndex); i++) {
			GLTabCard card = this.activeCards.get(i);
			RectF bounds = new RectF(card.getBounds());
			bounds.offset(dx, dy);

			card.setBounds(bounds, isVisible(bounds));
			card.setAlpha(alpha);
			card.setScale(alpha);

			if (i == getCurrentIndex()) {
				this.selectedRect.set(activeCards.get(getCurrentIndex())
						.getBounds());
			}

		}

	}

	/**
	 * The argument is the length of the animation from 1 down to 0, which runs the Init branch of
	 * onAnimatUpdate.
	 */
	public void animateExit(long after) {
		stateManager.setState(State.Init);
		stateManager.setAction(Action.Exiting);
		stateManager.animate(1f, 0f,
				after);

	}

	public void onStateChanged(State state, Action action) {
		if (state == State.Folded && action == Action.Unfolding) {
			unfoldCards();
		}

	}

	/**
	 * A null argument detaches this gallery from the previous manager.
	 */
	public void setStateManager(MultiWindowStateManager manager) {
		if (manager != null) {
			this.stateManager = manager;
			this.stateManager.addListener(this);
		} else if (this.stateManager != null) {
			this.stateManager.removeListener(this);
			this.stateManager = null;
		}

	}

	public void setSwitchCallback(MultiWindowController callback) {
		this.switchCallback = callback;
	}

	public void setAdapter(Adapter adapter, boolean reversed) {
		this.reversed = reversed;
		this.adapter = adapter;
		initCards();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * The reversed argument selects the set; the empty and folded thumbnails are shared by every
	 * card.
	 */
	public interface Adapter {

		int getStartIndex(boolean reversed);

		int getCount(boolean reversed);

		GLBitmapData getThumbnail(int index, boolean reversed);

		GLBitmapData getEmptyThumbnail();

		GLBitmapData getFoldedThumbnail();

		String getTitle(int index, boolean reversed);

	}

	public interface Listener {

		void onCardRemoved(int index);

		void onAllCardsRemoved();

		void onCardClicked(int index);

		void onIndexChanged(int index);

		void onCardEvent(int flag, int num, int index);
	}

	/**
	 * Background visibility follows the onTop argument of the latest child added through this
	 * method.
	 */
	@Override
	public void addChild(GLView child, boolean onTop) {
		super.addChild(child, onTop);
		background.setVisible(onTop);
	}

	/**
	 * y - dy is the previous pointer y, so a drag starting below bottomY is not handled. In Normal
	 * an ongoing horizontal scroll or fling keeps dragging horizontally, a vertical drag sticks to
	 * the card first found under the pointer, and an idle drag chooses by direction.
	 */
	@Override
	public boolean onScroll(float x, float y, float pointX, float pointY,
			float dx, float dy) {

		if (activeCards.isEmpty())
			return false;
		if (y - dy > bottomY)
			return false;

		if (stateManager.getState() == State.Normal) {
			Action action = stateManager.getAction();

			switch (action) {
			case ScrollingX:
			case FlingX:
				if (dx != 0) {
					startScrollX(-dx);
				}
				break;
			case ScrollingY: {
				int cardIndex = findCardAt(pointX, pointY);
				if (cardIndex == -1 && pendingIndex == -1) {
					return true;
				}
				if (pendingIndex == -1)
					pendingIndex = cardIndex;
				scrollY(-dy);

				break;
			}
			case None:
				// When isMostlyVertical is false and dy is positive the drag becomes vertical;
				// otherwise it scrolls horizontally.
				if (!isMostlyVertical(dx, dy) && dy > 0) {
					int cardIndex = findCardAt(pointX, pointY);
					if (cardIndex == -1 && pendingIndex == -1) {
						return true;
					}
					if (pendingIndex == -1)
						pendingIndex = cardIndex;
					scrollY(-dy);

				} else {
					startScrollX(-dx);
				}

				break;
			}

		} else if (stateManager.getState() == State.Folded) {
			Action action = stateManager.getAction();

			switch (action) {
			case None:
			case ScrollingY:
				scrollY(-dy);
				break;
			}
		}

		updateIndicator();
		return true;
	}

	/**
	 * Snaps after a drag: horizontally to the centered card, vertically by snapToCenterY; touch
	 * flags are reset for the next gesture.
	 */
	@Override
	public boolean onScrollEnd(float velocityX, float velocityY) {
		super.onScrollEnd(velocityX, velocityY);
		if (!activeCards.isEmpty()) {
			if (stateManager.getState() == State.Normal) {
				Action action = stateManager.getAction();
				switch (action) {
				case ScrollingX:
					snapToCenterIndex();
					break;
				case ScrollingY:
					snapToCenterY();
					break;
				}
			} else if (stateManager.getState() == State.Folded) {
				Action action = stateManager.getAction();
				switch (action) {
				case ScrollingY:
					snapToCenterY();
					break;
				}
			}
		}
		touchFlags = FLAG_NONE;
		return true;
	}

	/**
	 * Several endings, removals among them, run through stateManager.postAction rather than in
	 * place. doUpdate then lays every card out one step apart at full alpha, scale and depth.
	 */
	@Override
	public void onAnimatEnd(float progress) {
		if (activeCards.isEmpty())
			return;

		State state = stateManager.getState();
		Action action = stateManager.getAction();
		boolean doUpdate = false;
		switch (state) {
		case Init:
			switch (action) {
			case Exiting:
				break;
			case Entering:
				stateManager.postAction(new Runnable() {
					public void run() {
						stateManager.setState(State.Normal);
						stateManager.setAction(Action.None);
					}
				});
				layoutForProgress(1.0f);
				doUpdate = true;
				break;

			default:
				stateManager.setAction(Action.None);
				break;
			}
			break;
		case Normal:

			switch (action) {
			case FlingX:
				snapToCurrent();
				break;
			case ShiftingToCenterY:
				pendingIndex = -1;
				stateManager.setAction(Action.None);
				break;
			case Rotating:
				onRotateFinished();
				doUpdate = true;
				break;
			case FlingY:
				stateManager.postAction(new Runnable() {
					public void run() {
						onFlingFinished();
					}
				});
				break;
			case ShiftAfterFlingY:
				stateManager.postAction(new Runnable() {
					public void run() {
						onShiftAfterFling();
						updateIndicator();
					}
				});
				break;
			case ClickDeleting:
				stateManager.postAction(new Runnable() {
					public void run() {
						onDeleteFinished();
						updateIndicator();
					}
				});
				break;

			}

			break;

		case Folded:
			switch (action) {
			case ShiftingToCenterY:
				stateManager.setAction(Action.None);
				break;
			case FlingY:
				stateManager.postAction(new Runnable() {

					public void run() {
						onFlingFinished();
					}
				});
				break;
			case Folding:
				stateManager.postAction(new Runnable() {
					public void run() {
						stateManager.setAction(Action.None);
					}
				});
				this.listener.onCardEvent(2, 3, getCardCount());
				break;
			case Unfolding:
				// Restores the adapter's title on the current card and titles on the others, shows
				// the indicator, and returns to Normal via postAction.
				for (int i = 0; i < this.activeCards.size(); i++) {
					GLTabCard card = this.activeCards.get(i);
					if (i == getCurrentIndex()) {
						setCardTitle(card, adapter.getTitle(i, isShowingSecondary()));

					} else {
						card.setTitleState(true, true);
					}

				}
				indicator.setIndicatorVisible(true);
				stateManager.postAction(new Runnable() {

					public void run() {
						stateManager.setAction(Action.None);
						stateManager.setState(State.Normal);
					}
				});

				doUpdate = true;
				break;

			}
			break;

		// finishSlide consults isSwitchComplete first; the controller syncs tab mode on the UI
		// thread only for a completed switch.
		case Sliding:
			this.finishSlide();
			if(stateManager.isSwitchComplete() && switchCallback != null) {
				ThreadUtils.postOnUiThread(new Runnable() {
					@Override
					public void run() {
						switchCallback.syncTabMode();
					}
				});
			}
			doUpdate = true;
			break;

		}

		if (doUpdate) {
			for (int i = 0; i < this.activeCards.size(); i++) {
				GLTabCard card = this.activeCards.get(i);
				if (stateManager.getAction() != Action.Folding) {
					card.setTitleState(true, true);
				}
				RectF bounds = new RectF(this.galleryRect);
				bounds.offset((i - getCurrentIndex())
						* (this.galleryRect.width() + cardGap), 0);

				card.setBounds(bounds, isVisible(bounds));
				card.setAlpha(1.0f);
				card.setScale(255f);
				card.setDepth(1.f);
			}
		}

		GLRender.requestRender(true);
	}

	/**
	 * Records the source rectangle and lays out at progress 0; Entering updates grow the current
	 * card from there.
	 */
	public void enterFrom(RectF initialRect) {
		stateManager.setState(State.Init);
		stateManager.setAction(Action.Entering);
		this.initialRect.set(initialRect);
		layoutForProgress(0f);
	}

	@Override
	public void draw(GL10 gl) {
		// Nothing is drawn for an empty set; the background is drawn after the cards, and the
		// layer alpha comes from the current card's getProgress().
		if (activeCards.isEmpty())
			return;

		beginDraw();
		State state = stateManager.getState();
		boolean use2Layers = (state == State.Folded)
				|| (state == State.Sliding && activeCards.size() > 1);

		float alpha = activeCards.get(getCurrentIndex()).getProgress();
		boolean hasAlpha = use2Layers && alpha < 1f;

		// Cards are drawn into a translucent layer while folded or sliding.
		if (hasAlpha) {
			GLBitmapCache cache = GLBitmapCache.getInstance();
			cache.beginLayer(gl, alpha);

		}

		super.draw(gl);

		if (hasAlpha) {
			GLBitmapCache cache = GLBitmapCache.getInstance();
			cache.endLayer(gl);
		}

		background.draw(gl);

		endDraw();
	}

	/**
	 * A fling below bottomY is consumed without effect. In Normal a horizontal scroll becomes
	 * flingX only when isMostlyVertical holds and velocityX is non-zero, and a vertical drag with
	 * negative velocityY flings its card out; Folded needs velocityY below -200.
	 */
	@Override
	public boolean onFling(float x, float y, float pointX, float pointY,
			float velocityX, float velocityY) {

		if (activeCards.isEmpty())
			return false;
		if (y > bottomY)
			return true;

		if (stateManager.getState() == State.Normal) {
			Action action = stateManager.getAction();

			switch (action) {
			case ScrollingX:
			case FlingX:

				if (isMostlyVertical(velocityX, velocityY) && velocityX != 0) {
					flingX(velocityX);
				}

				break;
			case ScrollingY:
				if (!isMostlyVertical(velocityX, velocityY) && velocityY < 0) {
					int cardIndex = findCardAt(pointX, pointY);
					if (cardIndex == -1 && pendingIndex == -1) {
						break;
					}
					if (pendingIndex == -1)
						pendingIndex = cardIndex;
					flingY(velocityY);
				}
				break;
			case None:
				if (!isMostlyVertical(velocityX, velocityY) && velocityY < 0) {
					flingX(velocityY);

				} else {
					flingX(velocityX);
				}
				break;
			}
		} else if (stateManager.getState() == State.Folded) {
			if (velocityY < -200) {
				flingY(velocityY);
			}

		}

		return true;
	}

	/**
	 * Top comes from setTopOffset and bottom from bottomY, so the rect follows layoutForProgress.
	 */
	@Override
	public RectF getRect() {
		RectF rect = super.getRect();
		rect.top = topOffset;
		rect.bottom = bottomY;
		return rect;
	}

	/**
	 * The offset uses stateManager.getProgress() times the step; a card counts as folded while
	 * that offset exceeds 1.5 × foldedPadding.
	 */
	void layoutSwitchCards(float progress) {
		for (int i = 0; i < this.activeCards.size(); i++) {
			if (this.reorderMap[i] != i)
				continue;

			RectF bounds = new RectF(this.galleryRect);
			float cardWidth = (this.galleryRect.width() + cardGap);
			float cardOffset = stateManager.getProgress() * cardWidth;

			bounds.offset((i - getCurrentIndex()) * cardOffset, 0);

			GLTabCard card = this.activeCards.get(i);
			card.setBounds(bounds, isVisible(bounds));
			card.setFolded(cardOffset > foldedPadding * 1.5f);
		}

	}

	/**
	 * A touch during FlingX or Rotating stops the fling and switches to ScrollingX, so the next
	 * onScroll drags from where cards stopped. Touches below bottomY or without a manager are
	 * refused.
	 */
	@Override
	public boolean onTouchDown(float x, float y) {
		if (activeCards.isEmpty())
			return false;
		if (stateManager == null)
			return false;
		if (y > bottomY)
			return false;

		touchFlags = FLAG_NONE;

		if (stateManager.getState() == State.Normal) {

			Action action = stateManager.getAction();
			switch (action) {
			case FlingX:
			case Rotating: {
				stateManager.setAction(Action.ScrollingX);
				stateManager.stopFling();
				break;
			}
			}

		}

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		primaryCards.clear();
		secondaryCards.clear();
	}

	@Override
	public boolean onPressStart(float x, float y) {
		return true;
	}

	/**
	 * The subtracted strip is the indicator height scaled by the last layoutForProgress value.
	 */
	@Override
	public RectF getContentRect() {
		RectF rect = getRect();
		rect.bottom -= this.indicatorHeight;
		return rect;
	}

	/**
	 * In Normal, a tap during FlingX snaps; an idle tap on a title deletes that card, and one
	 * elsewhere on a card makes it current and reports it. In Folded, a title tap flings the stack
	 * out, and any other tap unfolds unless the gesture was a long press. FLAG_CLICK is set in
	 * every case past the empty check.
	 */
	@Override
	public boolean onClick(float x, float y) {
		if (activeCards.isEmpty())
			return false;

		if (this.stateManager.getState() == State.Normal) {
			Action action = this.stateManager.getAction();
			switch (action) {
			case FlingX: {
				snapToCurrent();
				break;
			}
			case None: {
				int buttonIndex = findPressedCard(x, y);
				if (buttonIndex != -1) {
					deleteIndex = buttonIndex;
					onClickDelete();
					break;
				}
				int cardIndex = findCardAt(x, y);
				if (cardIndex != -1) {
					setCurrentIndexMode(cardIndex);
					selectedRect
							.set(activeCards.get(getCurrentIndex()).getBounds());
					if (listener != null) {
						listener.onCardClicked(getCurrentIndex());
					}
				}
				break;
			}
			}
		} else if (this.stateManager.getState() == State.Folded) {
			Action action = this.stateManager.getAction();
			switch (action) {
			case None: {
				int buttonIndex = findPressedCard(x, y);
				if (buttonIndex != -1) {
					flingY(flingThreshold);
					break;
				}

				if (!hasFlag(FLAG_SCROLL)) {
					unfoldCards();
				}
				break;
			}
			}
		}
		touchFlags |= FLAG_CLICK;
		return true;
	}

	public int getCardCount() {
		return activeCards != null ? activeCards.size() : 0;
	}

	/**
	 * Folding needs Normal, no action, more than one card and a press on the current card,
	 * followed by a vibration. FLAG_SCROLL is set regardless, so the click closing this gesture
	 * does not unfold.
	 */
	@Override
	public boolean onLongPress(float x, float y) {
		if (activeCards.isEmpty())
			return false;
		if (stateManager.getState() == State.Normal) {
			Action action = stateManager.getAction();
			switch (action) {
			case None: {
				if (activeCards.size() > 1) {
					int cardIndex = findCardAt(x, y);
					if (cardIndex != getCurrentIndex())
						break;

					foldCards();
					VibrateHelper.vibrate(context, 50L);
				}
				break;
			}
			}
		}

		touchFlags |= FLAG_SCROLL;
		return true;
	}

	public boolean isPortrait() {
		return resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public void onEnter() {

	}

	public void onExit() {

	}

	public int getViewHeight() {
		return viewHeight;
	}

	public void resetCards() {
    	refreshLayout();
	}

	/**
	 * Closes every card of the shown set at once, as the toolbar's close-all button does.
	 */
	public void closeAllCards() {
		// Runs only when idle in Normal; cards go at once without animation, and the emptied set
		// stays active.
		if (activeCards.isEmpty() || stateManager.getState() != State.Normal
				|| stateManager.getAction() != Action.None)
			return;
		for (GLTabCard card : activeCards) {
			removeChild(card);
		}
		activeCards.clear();
		if (listener != null) {
			listener.onAllCardsRemoved();
		}
	}

	/**
	 * The card's title, laid out for the gallery's width and the orientation's padding.
	 */
	private void setCardTitle(GLTabCard card, String title) {
		// Title width is the gallery width less the horizontal margin on both sides; vertical
		// padding depends on orientation.
		float paddingX = this.resources
				.getDimension(R.dimen.tabgallery_title_horizon_magrin_padding);
		float width = getWidth() - paddingX * 2;
		float paddingY = this.resources
				.getDimension(isPortrait() ? R.dimen.tabgallery_title_port_vertical_padding
						: R.dimen.tabgallery_title_land_vertical_padding);
		float textSize = this.resources
				.getDimension(R.dimen.tabgallery_title_height);
		card.setTitle(title, paddingY, textSize, width);
	}

	@Override
	public void refreshLayout() {
		// Titles are read again from the adapter, for those that changed while the gallery shows.
		if (adapter != null && stateManager != null && stateManager.getState() == State.Normal) {
			for (int i = 0; i < activeCards.size(); i++) {
				setCardTitle(activeCards.get(i), adapter.getTitle(i, isShowingSecondary()));
			}
		}
		super.refreshLayout();
	}
}
