/*
 * Extends GridView with long-press reordering. A press held for 300 ms on a cell starts a drag,
 * and a translucent bitmap copy of that cell then follows the finger in its own window. Crossing
 * another cell asks the adapter to move the item, and the neighbouring cells slide into their new
 * slots. dispatchTouchEvent records each press and arms the long press; onTouchEvent moves the
 * floating copy and ends the drag. Auto scrolling runs while the finger is in the top or bottom
 * fifth of the grid. The dragging flag, dragPosition and canSwap are shared by the touch handlers,
 * the posted Runnables and the layout and animation callbacks. The adapter must be a
 * DragGridBaseAdapter, and the change listener is called without a null check when a drag starts
 * or stops.
 */
package com.drarivik.browser.view.draggrid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.drarivik.browser.model.impl.PrefSettingsModel;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import org.chromium.base.ApiCompatibilityUtils;

// 继承GridView
public class DragGridView extends GridView {
	/**
	 * Owner callbacks: isDragDisabled is checked before each long press takes effect;
	 * onDraggingChanged reports true when a drag starts and false from stopDrag; onDragStart
	 * receives the adapter position of the dragged item.
	 */
	public interface DragGridChangeListener {
		public void onDragStart(int position);
		public void onDraggingChanged(boolean status);
		public boolean isDragDisabled();
	}

	// 当前拖拽项的view
	private View downView = null;

	// 记录手指按下时的坐标
	private int downX;
	private int downY;

	// 记录手指移动时的坐标
	private int moveX;
	private int moveY;

	// 系统状态栏的高度
	private int statusBarHeight;

	// 长按某子项时正在被拖拽中的子项在适配器中的位置
	private int dragPosition;

	// 拖拽的时候的可视化
	private ImageView dragImage;

	// 开启震动器
	private Vibrator vibrator;

	// 窗口管理者
	private WindowManager windowManager;
	// 窗口的布局参数
	private WindowManager.LayoutParams dragParams;
	/**
	 * Snapshot of the pressed cell shown in dragImage; it is cleared on release.
	 */
	private Bitmap dragBitmap;

	// 手指触碰位置在子项View中的位置
	private int touchOffsetY;
	private int touchOffsetX;

	/**
	 * Screen position of this view's origin, taken at touch down as raw minus local coordinates.
	 * It is added to local positions to place the floating window in screen coordinates.
	 */
	private int rawOffsetY;
	private int rawOffsetX;

	private DragGridChangeListener changeListener;

	// 当DragGridView自动向下滚动的边界值
	private int scrollUpBound;
	// 当DragGridView自动向上滚动的边界值
	private int scrollDownBound;

	// 适配器
	private DragGridBaseAdapter adapter;

	// 当前的屏幕方向
	private int orientation;

	/**
	 * Set when a long press completes and cleared on release, cancel, orientation change or
	 * detach. onTouchEvent takes over the gesture only while this is set and dragImage exists.
	 */
	private boolean dragging;

	/**
	 * Cleared while a reorder animation plays and restored when it ends, so no new swap starts
	 * while cells are still moving.
	 */
	private boolean canSwap = true;

	/**
	 * Both Runnables are posted here, and they are removed on up, cancel and detach.
	 */
	private Handler handler = new Handler();

	// 使用Hnadler延迟启动一个Runnable，在Runnable中实现拖拽效果
	private Runnable longPressRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs 300 ms after ACTION_DOWN unless an up, a cancel or a move outside the pressed
			// cell removed it first.
			if (changeListener != null && changeListener.isDragDisabled()) {
				return;
			}

			// The add cell cannot be dragged.
			if (adapter.isAddItem(dragPosition))
				return;

			// 开启震动器，震动25毫秒
			vibrator.vibrate(25);

			dragging = true;

			changeListener.onDraggingChanged(true);
			changeListener.onDragStart(dragPosition);
			// 在对应position的view触摸点击后生成其对应的快照图（Bitmap类型）
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					// The snapshot is taken on the next global layout pass rather than now, and
					// only once, because the listener removes itself. If the drag ended before
					// that pass, no floating copy is shown.
					ApiCompatibilityUtils.removeOnGlobalLayoutListener(DragGridView.this,this);
					if (dragging)
						getDrawingBitmap();
				}
			});
			// Stops parents from intercepting the following moves, so the gesture stays with this
			// grid.
			requestDisallowInterceptTouchEvent(true);
		}
	};

	// 自动滚动的Runnable
	private Runnable autoScrollRunnable = new Runnable() {

		@Override
		public void run() {
			int speed = 0;
			if (getFirstVisiblePosition() == 0 || getLastVisiblePosition() == getCount() - 1) {
				handler.removeCallbacks(autoScrollRunnable);
			}
			// moveY is in view coordinates. With a height of 1000 the bounds are 200 and 800. A
			// finger at 850 scrolls by +20 px and reposts every 25 ms, a finger at 150 scrolls by
			// -20 px, and the scrolling stops once the finger is back between the bounds.
			if (moveY > scrollDownBound) {
				// 当手指触摸位置超越了scrollDownBound，应当向上滚动
				speed = 20;
				handler.postDelayed(autoScrollRunnable, 25);
			} else if (moveY < scrollUpBound) {
				// 当手指触摸位置超越了scrollUpBound，应当向下滚动
				speed = -20;
				handler.postDelayed(autoScrollRunnable, 25);
			} else {
				speed = 0;
				handler.removeCallbacks(autoScrollRunnable);
			}
			// On the middle branch speed is 0, so this call does not move the list.
			smoothScrollBy(speed, 10);
		}
	};

	/**
	 * Removes the floating copy, clears the adapter's drag position and tells the listener that
	 * dragging stopped. Unlike a release in onTouchEvent, this does not persist the items.
	 */
	public void stopDrag() {
		cancelDrag();
		changeListener.onDraggingChanged(false);
		adapter.setDragPosition(-1);
	}

	/**
	 * Also ends the adapter's edit mode through cancelEdit.
	 */
	public void resetDrag() {
		stopDrag();
		adapter.cancelEdit();
	}

	/**
	 * Every constructor runs init, so the system services, the status bar height and the
	 * orientation are ready before any touch.
	 */
	public DragGridView(Context context) {
		super(context);
		init(context);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DragGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Reads the platform's internal status bar height dimension by reflection and converts it to
	 * pixels. Any failure is printed and gives 0, and the floating copy is then not shifted for a
	 * status bar.
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object o = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(o).toString());
			result = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}

	/**
	 * 对DragGridView中的内容触摸事件进行监听
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Handled at dispatch so the press is recorded and the long press armed even when a child
		// consumes the event. Every path still forwards to super.
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// 记录按下时的位置
			downX = (int) ev.getX();
			downY = (int) ev.getY();

			// 获得当前位置的position
			dragPosition = pointToPosition(downX, downY);
			// 如果获取到的position是无效位置
			if (dragPosition == INVALID_POSITION) {
				// A press outside any cell arms no long press.
				return super.dispatchTouchEvent(ev);
			}
			handler.postDelayed(longPressRunnable, 300);
			// 根据GridView的当前位置获得按下时的Item
			downView = getChildAt(dragPosition - getFirstVisiblePosition());
			// 获得触点位置与item边界的距离
			touchOffsetY = downY - downView.getTop();
			touchOffsetX = downX - downView.getLeft();

			// 获得GridView距离屏幕的距离
			rawOffsetY = (int) (ev.getRawY() - downY);
			rawOffsetX = (int) (ev.getRawX() - downX);

			// 获得向下滚动的偏移量
			scrollUpBound = getHeight() / 5;
			// Recomputed on every press, so the current height is used. For example, a height of
			// 500 gives bounds of 100 and 400.
			scrollDownBound = getHeight() * 4 / 5;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 取消handler对长按监听的触发
			handler.removeCallbacks(longPressRunnable);
			handler.removeCallbacks(autoScrollRunnable);
			// Handles a release after the long press fired but before the floating copy appeared.
			// Once dragImage exists, onTouchEvent handles the release and persists the order
			// instead.
			if (dragging && dragImage == null) {
				dragging = false;
				requestDisallowInterceptTouchEvent(false);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int nowX = (int) ev.getX();
			int nowY = (int) ev.getY();

			if (!isPointInView(downView, nowX, nowY)) {
				// 根据目前的位置判断是否位于按下时Item的内部，如果不是，则取消触发监听
				handler.removeCallbacks(longPressRunnable);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The stored orientation is updated first, so later changes that keep the same orientation
		// do nothing. resetDrag needs the adapter, hence the null check.
		super.onConfigurationChanged(newConfig);

		final int oldOrientation = orientation;
		orientation = newConfig.orientation;
		if (newConfig.orientation != oldOrientation) {
			dragging = false;

			if (adapter != null) {
				requestDisallowInterceptTouchEvent(false);
				resetDrag();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Pending Runnables must not run against a detached view. The floating window is removed
		// too, since it belongs to the WindowManager and is not a child of this view.
		handler.removeCallbacks(longPressRunnable);
		handler.removeCallbacks(autoScrollRunnable);
		dragging = false;
		removeDragView();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The measured height becomes the list padding plus rowCount times the inner height, which
		// is the measured height minus padding and two fading edges. Rows are rounded up: 10 items
		// in 4 columns give (10 + 3) / 4 = 3.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int height = getListPaddingTop() + getListPaddingBottom();
		int numOfScreen = getMeasuredHeight()
				- (height + getVerticalFadingEdgeLength() * 2);

		int count = getCount();
		int columCount = getNumColumns();
		int rowCount = (count + columCount - 1) / columCount;
		
		// 数量为31时少算一行
		if(count == 31){
			rowCount--;
		}

		int firstHeightView = numOfScreen * rowCount;

		height += firstHeightView;

		setMeasuredDimension(getMeasuredWidth(), height);
	}
	
	// 触摸事件处理
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only once the floating copy exists does the grid take over the gesture; otherwise normal
		// scrolling and clicks apply.
		if (dragging && dragImage != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				dragging = false;
				cancelDrag();
				dragBitmap = null;

				// The new order is saved only when the finger is lifted, not on each swap.
				adapter.persistItems();
				requestDisallowInterceptTouchEvent(false);

				break;
			case MotionEvent.ACTION_MOVE:
				moveX = (int) ev.getX();
				moveY = (int) ev.getY();
				// 拖动item
				moveDragView(moveX, moveY);
				break;
			}
			// Consumes every event while dragging, so GridView does not also scroll or fire a
			// click.
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// DragGridView的适配器必须 继承自DragGridBaseAdapter
		if (!(adapter instanceof DragGridBaseAdapter)) {
			throw new IllegalStateException("the adapter must be implements DragGridAdapter");
		}

		// The drag position, move, add-item and persist calls used throughout this class come from
		// this adapter.
		this.adapter = (DragGridBaseAdapter) adapter;
	}

	@Override
	public void setColumnWidth(int columnWidth) {
		super.setColumnWidth(columnWidth);
	}

	// 当moveY的值大于向上滚动的边界值，触发GridView自动向上滚动
	// 当moveY的值小于向下滚动的边界值，触犯GridView自动向下滚动
	// 否则不进行滚动
	

	/**
	 * 移动DragView时，GridView随之滚动
	 * 
	 * @param x
	 * @param y
	 */
	private void moveDragView(int x, int y) {
		// Converts the finger's view coordinates to the copy's window position. It subtracts the
		// grab offset inside the cell, adds the view's screen offset and, unless in full screen,
		// lifts by the status bar height. Example: finger at (300, 500), grabbed 40 and 60 into
		// the cell, view at screen (0, 200), bar 50: x = 260 and y = 500 - 60 + 200 - 50 = 590.
		dragParams.x = x - touchOffsetX + rawOffsetX;

		int upOffset = isStatusBarHidden() ? 0 : statusBarHeight;

		dragParams.y = y - touchOffsetY + rawOffsetY - upOffset;
		windowManager.updateViewLayout(dragImage, dragParams);
		// 调整GridView
		swapDragItem(x, y);
		// Reposting on each move keeps at most one scroll callback pending, and that callback
		// reads the latest moveY.
		handler.removeCallbacks(autoScrollRunnable);
		handler.post(autoScrollRunnable);
	}

	/**
	 * 准备拖动，初始化拖动项的图像
	 * 
	 * @param bm
	 * @param x
	 * @param y
	 */
	private void showDragView(Bitmap bm, int x, int y) {
		// Any earlier copy is removed first, so only one floating window exists.
		removeDragView();
		dragParams = new WindowManager.LayoutParams();
		dragParams.format = PixelFormat.TRANSLUCENT;
		dragParams.gravity = Gravity.LEFT | Gravity.TOP;
		dragParams.x = x - touchOffsetX + rawOffsetX;

		int upOffset = isStatusBarHidden() ? 0 : statusBarHeight;

		dragParams.y = y - touchOffsetY + rawOffsetY - upOffset;

		dragParams.alpha = 0.55f;
		dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The window takes neither focus nor touches, so touches keep going to the grid beneath
		// it.
		dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

		dragParams.windowAnimations = 0;

		dragImage = new ImageView(getContext());
		dragImage.setImageBitmap(bm);
		windowManager.addView(dragImage, dragParams);
	}

	/**
	 * 判断是否在子项内部
	 * 
	 * @return
	 */
	private boolean isPointInView(View v, int x, int y) {
		// Uses the child's bounds relative to its parent, inclusive on every edge. A null view
		// counts as outside, so any move then cancels the long press.
		boolean result = false;
		if (v != null) {
			int left = v.getLeft();
			int top = v.getTop();
			if (x >= left && x <= left + v.getWidth() && y >= top
					&& y <= top + v.getHeight()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 交互GridView的Item
	 */
	private void swapDragItem(int x, int y) {

		// Nothing happens over the add cell, over the item's current cell, over empty space, or
		// while a reorder animation plays.
		final int target = pointToPosition(x, y);

		if (adapter.isAddItem(target))
			return;
		if (target == dragPosition)
			return;
		if (target == INVALID_POSITION)
			return;

		if (canSwap) {
			// The adapter moves the data at once. The slide waits for the next pre-draw, when the
			// cells sit in their new slots. dragPosition is updated only in that callback, so
			// animateReorder still receives the old position.
			adapter.moveItem(dragPosition, target);
			adapter.setDragPosition(target);

			final ViewTreeObserver observer = getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					observer.removeOnPreDrawListener(this);
					animateReorder(dragPosition, target);
					dragPosition = target;
					return true;
				}
			});
		}
	}

	private void init(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		statusBarHeight = getStatusBarHeight(context);
		orientation = context.getResources().getConfiguration().orientation;
	}

	/**
	 * 从界面上面移动拖动项的图像
	 */
	private void removeDragView() {
		// Also guards against a missing window service.
		if (dragImage != null && windowManager != null) {
			windowManager.removeView(dragImage);
			dragImage = null;
		}
	}

	/** 播放各子项从旧位置移到新位置的动画 */
	private void animateReorder(int from, int to) {

		// After a move from `from` to `to`, each cell in between shifted one slot, and each is
		// slid from its old slot back to 0. On a forward move with 4 columns, the cell now at
		// position 3 came from position 4, the next row's first column, so it starts at -3 widths
		// and +1 height; other cells start one width to the right. Backward moves mirror this.
		// Cells that are off screen have no child and are skipped.
		final boolean isForward = to > from;

		final int positionForView = getFirstVisiblePosition();

		// Prevents a zero divisor in the column arithmetic below.
		if (getNumColumns() == 0)
			return;
		
		// 动画列表，为确保一次性播放所有动画
		List<Animator> slideAnimations = new LinkedList<Animator>();

		if (isForward) {
			final int start = from;
			final int end = to;
			for (int i = start; i < end; i++) {
				final View nextView = getChildAt(i - positionForView);
				if (nextView != null) {
					int currentPotition = i;
					int holeColumn = (currentPotition + 1) % getNumColumns();
					if (holeColumn == 0) {
						slideAnimations.add(DragAnimator.slideAnimation(nextView,
								-nextView.getWidth() * (getNumColumns() - 1),
								0, nextView.getHeight(), 0));
					} else {
						slideAnimations.add(DragAnimator.slideAnimation(nextView,
								nextView.getWidth(), 0, 0, 0));
					}
				}
			}
		} else {
			final int start = from;
			final int end = to;
			for (int i = start; i > end; i--) {
				final View nextView = getChildAt(i - positionForView);
				if (nextView != null) {
					int currentPotition = i;
					int holeColumn = (currentPotition + getNumColumns())
							% getNumColumns();
					if (holeColumn == 0) {
						slideAnimations.add(DragAnimator.slideAnimation(nextView,
								nextView.getWidth() * (getNumColumns() - 1),
								0, -nextView.getHeight(), 0));
					} else {
						slideAnimations.add(DragAnimator.slideAnimation(nextView,
								-nextView.getWidth(), 0, 0, 0));
					}
				}
			}
		}

		// 通过AnimatorSet实现所有动画的播放
		final AnimatorSet animeSet = new AnimatorSet();
		animeSet.playTogether(slideAnimations);
		// All slides share 200 ms of linear timing. canSwap stays false while they play.
		animeSet.setDuration(200);
		animeSet.setInterpolator(new LinearInterpolator());
		animeSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				canSwap = false;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				canSwap = true;
			}
		});
		animeSet.start();
	}

	/**
	 * 取消拖动，清除操作
	 */
	private void cancelDrag() {
		// Clears only the adapter's drag position and the floating copy; callers handle the
		// dragging flag and the listener.
		adapter.setDragPosition(-1);
		removeDragView();
	}

	private boolean isStatusBarHidden(){
		// When the full-screen setting is on, the floating copy is not lifted by the status bar
		// height.
		return PrefSettingsModel.getInstance().isFullScreen();
	}
	
	/**
	 * Marks the drag position in the adapter, then copies the child's drawing cache into a
	 * separate bitmap, since the cache is destroyed right after. If the cell is off screen, no
	 * copy is shown. The copy starts at the original press point.
	 */
	private void getDrawingBitmap(){
		adapter.setDragPosition(dragPosition);
		View view = getChildAt(dragPosition - getFirstVisiblePosition());
		if (view != null) {
			// 把该项转换为Bitmap
			view.setDrawingCacheEnabled(true);
			dragBitmap = Bitmap.createBitmap(view.getDrawingCache());
			view.destroyDrawingCache();
			view.setDrawingCacheEnabled(false);

			// 准备好被拖动时的初始动画
			showDragView(dragBitmap, downX, downY);
		}
	}
	
	public void setOnDragGridChangeListener(DragGridChangeListener listener){
		this.changeListener = listener;
	}
}
