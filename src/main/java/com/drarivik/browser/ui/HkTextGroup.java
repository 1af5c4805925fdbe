/*
 * Draws columns of falling 0/1 glyphs as a custom View that keeps itself animating. initGrid sizes
 * a grid from the display and the text size, and marks columns active through the flag on each
 * column's top cell. onDraw paints the visible cells of active columns, then posts a message 10 ms
 * later. frameHandler advances each trail one row and calls invalidate, which leads back to
 * onDraw, so the loop runs for as long as the view keeps drawing. All cell state is read and
 * written on the Handler's thread.
 */
package com.drarivik.browser.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.utils.ScreenMetrics;

public class HkTextGroup extends View {

	private Paint paint;
	/**
	 * Resources and screen width come from the application instance, not the context given to the
	 * constructor.
	 */
	private Context context = KApplication.getInstance();

	private int frame = 0;
	private int trailLength = 11;
	private int rowCount = 0;
	private int columnCount = 0;
	/**
	 * Given in pixels, it is both the paint size and the height of a grid row.
	 */
	private int textSize = context.getResources().getDimensionPixelSize(
			R.dimen.exit_animation_num_text_size);
	/**
	 * Seven of each digit, so both are equally likely.
	 */
	private char[] glyphs = { '0', '1', '0', '1', '0', '1', '0', '1', '0',
			'1', '0', '1', '0', '1' };

	private GlyphCell[][] cells;

	public HkTextGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGrid();
	}

	// Builds a screen-sized grid of glyphs; roughly 70% of columns are animated
	private void initGrid() {
		// Integer division drops partial rows, so a 1920 px display with 40 px text gives 48 rows.
		rowCount = ScreenMetrics.getDisplayHeight() / textSize;
		columnCount = ScreenMetrics.getScreenWidth(context) / textSize;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setStyle(Paint.Style.FILL);

		// Indexed as [column][row], while GlyphCell takes (row, column), hence the (j, i) order.
		cells = new GlyphCell[columnCount][rowCount];

		for (int i = 0; i < columnCount; i++) {
			for (int j = 0; j < rowCount; j++) {
				cells[i][j] = new GlyphCell(j, i);
				cells[i][j].alpha = 0;
				cells[i][j].color = context.getResources().getColor(
						R.color.exit_animation_text_color_default);
				cells[i][j].text = ""
						+ glyphs[(int) (Math.random() * glyphs.length)];
			}
			// A column is active when Math.random()*10 is at most 6, which happens about 60% of
			// the time. Only row 0's flag is ever read.
			cells[i][0].lit = !(Math.random() * 10 > 6);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < columnCount; i++) {
			if (cells[i][0].lit) {
				for (int j = 0; j < rowCount; j++) {
					GlyphCell cell = cells[i][j];

					// Each visible cell gets a new glyph with about a 15% chance per frame.
					if (Math.random() * 100 > 85)
						cell.text = "" + glyphs[(int) (Math.random() * glyphs.length)];

					paint.setColor(cell.color);
					paint.setAlpha(cell.alpha);
					// Columns are 1.5 text sizes apart, and the baseline sits at the bottom of the
					// row. With textSize 40, column 2 and row 0 draw at (120, 40).
					if (cell.alpha != 0)
						canvas.drawText(cell.text, cell.column * 3 * textSize
								/ 2, cell.row * textSize + textSize, paint);
				}
			}
		}
		// Each draw schedules one tick, and that tick invalidates again, which keeps the animation
		// going.
		frameHandler.sendEmptyMessageDelayed(frame, 10);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// Advances the falling trails: a fully lit cell lights the one below it, others fade out
	private Handler frameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			int color1 = context.getResources().getColor(
					R.color.exit_animation_text_color_first);
			int color2 = context.getResources().getColor(
					R.color.exit_animation_text_color_default);
			for (int i = 0; i < columnCount; i++) {
				if (!cells[i][0].lit)
					continue;
				int count = 0;
				// Rows are scanned bottom-up, so each cell reads the row above before that row
				// changes this tick. A head at row 3 lights row 4, and row 3 then fades to 239.
				for (int j = rowCount - 1; j >= 0; j--) {
					GlyphCell cell = cells[i][j];
					if (j == 0) {
						if (cell.alpha == 0) {
							// An empty top cell starts a new trail with about a 10% chance per
							// tick.
							if (Math.random() * 10 > 9) {
								cell.alpha = 255;
								cell.color = color1;
								count++;
							}
						} else {
							// Fades by 16 per tick and clamps at 0, so a lit cell goes 255, 239,
							// and so on down to 15, then 0. That is 16 ticks, about 16 rows of
							// trail.
							cell.alpha = cell.alpha - 16 > 0 ? cell.alpha - 16
									: 0;
							cell.color = color2;
							if (cell.alpha != 0)
								count++;
						}
					} else {
						if (j > 0 && j <= rowCount - 1) {
							if (cells[i][j - 1].alpha == 255) {
								cell.alpha = 255;
								cell.color = color1;
								count++;
							} else {
								cell.alpha = cell.alpha - 16 > 0 ? cell.alpha - 16
										: 0;
								cell.color = color2;
								if (cell.alpha != 0)
									count++;
							}
						}
					}
					// After 16 visible cells in a column, the cells above are left unchanged this
					// tick.
					if (count >= 16)
						break;
				}
			}
			invalidate();
		}
	};

	/**
	 * Per-cell state for drawing: glyph, alpha and color. lit is only set and read on row 0.
	 */
	private class GlyphCell {
		public int row;
		public int column;
		public String text;
		public int alpha;
		public int color;
		public boolean lit;

		public GlyphCell(int row, int column) {
			this.row = row;
			this.column = column;
		}
	}
}
