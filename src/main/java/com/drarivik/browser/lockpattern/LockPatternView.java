/*
 * Handles the touch input and drawing of a pattern-lock grid. Touch points are mapped to cells by
 * hitCell and added in order by detectAndAddHit, which records each cell both in the ordered
 * pattern list and in the chosen grid; the grid keeps a dot from being picked twice. The listener
 * hears when a pattern starts, grows, is cleared and is finished. onDraw reads the same state to
 * draw the connecting path, a line from the last dot to the finger during a drag, and each dot's
 * image, chosen from the display mode and the stealth setting.
 */
package com.drarivik.browser.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.armorfly.premium.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots; the user draws a pattern by dragging across them. A drag that passes
 * straight over a dot between two chosen ones chooses it too.
 */
public class LockPatternView extends View {

    /**
     * One dot of the grid; there are nine, shared.
     */
    public static class Cell {
        /**
         * The nine cells are made once and shared, so Cell.of returns the same object for the same
         * place and cells can be compared by identity.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    CELLS[i][j] = new Cell(i, j);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        /**
         * Row and column must each be 0 to 2; any other value throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    /**
     * How the drawn pattern is shown: as entered, animated, or as a wrong entry (red).
     */
    public enum DisplayMode {
        /**
         * Modes are stored by ordinal, so their order matters: Correct, the first, is the default
         * value 0 of displayMode.
         */
        Correct, Animate, Wrong
    }

    /**
     * The images a lock screen theme can give the dots and buttons.
     */
    public enum PatternButtonState {
        CircleDefault, CirclePressed, CircleIncorrect, BtnDefault, BtnPressed, BtnPressedLeft,
        BtnPressedRight, BtnPressedFrame2, BtnPressedLeftFrame2, BtnPressedRightFrame2, BtnIncorrect
    }

    public interface OnPatternListener {
        /**
         * Called on ACTION_DOWN, right after onPatternCleared.
         */
        void onPatternStart();

        void onPatternCleared();

        /**
         * Called once for each added cell with a copy of the pattern so far; a cell filled in
         * between two others gives its own call first.
         */
        void onPatternCellAdded(List<Cell> pattern);

        /**
         * Called on ACTION_UP only when at least one cell was chosen.
         */
        void onPatternDetected(List<Cell> pattern);
    }

    /** Resources of the dots and the path; subclasses set their own in initResources. */
    protected int applockPathColor;
    protected int redPathColor;
    protected int defaultCellDrawable;
    protected int touchedCellDrawable;
    protected int redPointAreaDrawable;
    protected int redCellDrawable;
    protected int indicatorBackgroundDrawable;
    protected int greenPointAreaDrawable;

    /** The DisplayMode shown, as its ordinal. */
    protected int displayMode = 0;

    private OnPatternListener listener;
    /**
     * Cells in the order they were chosen; chosen mirrors which of them are in it, and the two are
     * kept in step by addCell and clearPattern.
     */
    private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
    private final boolean[][] chosen = new boolean[3][3];
    private boolean inputEnabled = true;
    /**
     * In stealth mode the path and chosen dots are hidden, except in Wrong mode.
     */
    private boolean inStealthMode = false;
    private boolean inArrowMode = false;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while true, onDraw draws a line to
     * the last touch point.
     */
    private boolean inProgress = false;
    private float touchX = -1;
    private float touchY = -1;
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initializers and must not depend on them.
        initResources();
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    protected void initResources() {
        applockPathColor = R.color.intl_lockpattern_applock_pattern_path_light;
        redPathColor = R.color.intl_lockpattern_pattern_path_red_light;
        defaultCellDrawable = R.drawable.intl_lockpattern_applock_btn_code_lock_default_holo_light;
        touchedCellDrawable = R.drawable.intl_lockpattern_applock_btn_code_lock_touched_holo_light;
        redPointAreaDrawable = R.drawable.intl_lockpattern_applock_indicator_code_lock_point_area_red_holo;
        redCellDrawable = R.drawable.intl_lockpattern_applock_btn_code_lock_red_holo_light;
        indicatorBackgroundDrawable = R.drawable.intl_lockpattern_applock_indicator_code_lock_backgorund_holo;
        greenPointAreaDrawable = R.drawable.intl_lockpattern_applock_indicator_code_lock_point_area_green_holo;
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setInArrowMode(boolean inArrowMode) {
        this.inArrowMode = inArrowMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode.ordinal();
        invalidate();
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void disableInput() {
        inputEnabled = false;
    }

    /**
     * The pattern drawn so far (a copy).
     */
    public List<Cell> getPattern() {
        return new ArrayList<Cell>(pattern);
    }

    /**
     * Also resets the display mode to Correct; it does not call the listener, which onTouchEvent
     * does itself.
     */
    public void clearPattern() {
        pattern.clear();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                chosen[i][j] = false;
            }
        }
        displayMode = DisplayMode.Correct.ordinal();
        invalidate();
    }

    private float cellWidth() {
        // With a 300 px wide view and no padding each cell is 100 px wide.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        // Column 1 of that 300 px view has its center at 0 + 100 + 50 = 150.
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
    }

    /**
     * The cell whose dot area (the middle 70% of its square) holds the point, or null.
     */
    private Cell hitCell(float x, float y) {
        float w = cellWidth();
        float h = cellHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        // A point just left of the padding gives a small negative quotient that truncates to
        // column 0; the 35% test below then rejects it, as it lies more than half a cell from that
        // center.
        int column = (int) ((x - getPaddingLeft()) / w);
        int row = (int) ((y - getPaddingTop()) / h);
        if (column < 0 || column > 2 || row < 0 || row > 2) {
            return null;
        }
        // With 100 px cells, x = 160 is 10 px from column 1's center and hits, while x = 195 is 45
        // px off, over the 35 px limit, and misses.
        if (Math.abs(x - centerX(column)) > w * 0.35f || Math.abs(y - centerY(row)) > h * 0.35f) {
            return null;
        }
        return Cell.of(row, column);
    }

    private void addCell(Cell cell) {
        // chosen is set here because detectAndAddHit checks it to skip cells already in the
        // pattern.
        chosen[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded(getPattern());
        }
    }

    /**
     * Adds the cell under the point, and first the cell halfway to it from the last one when it
     * lies straight between them.
     */
    private boolean detectAndAddHit(float x, float y) {
        Cell cell = hitCell(x, y);
        if (cell == null || chosen[cell.getRow()][cell.getColumn()]) {
            return false;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = cell.getRow() - last.getRow();
            int dColumn = cell.getColumn() - last.getColumn();
            // The cells are in line with exactly one cell between them only when each offset is 0
            // or plus or minus 2; from (0,0) to (2,2) the middle is (1,1), from (0,0) to (0,2) it
            // is (0,1), and from (0,0) to (2,1) there is none. Both offsets cannot be 0, as the
            // last cell is chosen and this one is not.
            if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
                Cell middle = Cell.of(last.getRow() + dRow / 2, last.getColumn() + dColumn / 2);
                if (!chosen[middle.getRow()][middle.getColumn()]) {
                    // The middle cell is added before the hit cell so the pattern keeps the order
                    // the finger passed them.
                    addCell(middle);
                }
            }
        }
        addCell(cell);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so nothing is recorded while input or the
        // view is disabled.
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch always starts from an empty pattern, even one shown as Wrong.
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                inProgress = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                detectAndAddHit(x, y);
                touchX = x;
                touchY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    // A fast drag batches several points into one move event; checking each
                    // historical point keeps a dot the finger crossed between events from being
                    // skipped.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        detectAndAddHit(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    detectAndAddHit(x, y);
                    touchX = x;
                    touchY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    inProgress = false;
                    // The lift point is checked too, and since inProgress is now false, the redraw
                    // drops the line to the finger.
                    detectAndAddHit(x, y);
                    invalidate();
                    if (!pattern.isEmpty() && listener != null) {
                        listener.onPatternDetected(getPattern());
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    inProgress = false;
                    // A cancelled gesture throws the pattern away instead of reporting it as
                    // detected.
                    clearPattern();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                return true;
            default:
                // Other actions, such as a second finger going down, are not consumed.
                return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The view is square with the smaller side; an unspecified height, as inside a scroll
        // container, takes the width instead, and an unspecified width takes the height.
        int size = Math.min(width, height);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            size = width;
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            size = height;
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean wrong = displayMode == DisplayMode.Wrong.ordinal();
        // In Wrong mode the path and chosen dots are shown even in stealth mode.
        boolean showPath = !inStealthMode || wrong;
        // A dot is half the smaller cell side; with 100 px cells it is 50 px across and the path
        // is 12.5 px wide.
        float dot = Math.min(cellWidth(), cellHeight()) * 0.5f;

        if (showPath && !pattern.isEmpty()) {
            pathPaint.setColor(getResources().getColor(wrong ? redPathColor : applockPathColor));
            pathPaint.setStrokeWidth(dot / 4f);
            for (int i = 1; i < pattern.size(); i++) {
                Cell a = pattern.get(i - 1);
                Cell b = pattern.get(i);
                canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()),
                        centerX(b.getColumn()), centerY(b.getRow()), pathPaint);
            }
            if (inProgress) {
                Cell last = pattern.get(pattern.size() - 1);
                // This segment follows the finger from the last chosen dot while the drag goes on.
                canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), touchX, touchY, pathPaint);
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                int res = defaultCellDrawable;
                // A chosen dot keeps the default image when the path is hidden, so stealth mode
                // shows no trace of the pattern.
                if (chosen[row][column] && showPath) {
                    res = wrong ? redCellDrawable : touchedCellDrawable;
                }
                Drawable drawable = getResources().getDrawable(res);
                int left = (int) (centerX(column) - dot / 2);
                int top = (int) (centerY(row) - dot / 2);
                // Bounds are centered on the cell's center; with a 50 px dot at center (150, 150)
                // they are 125 to 175 on both axes.
                drawable.setBounds(left, top, (int) (left + dot), (int) (top + dot));
                drawable.draw(canvas);
            }
        }
    }
}
