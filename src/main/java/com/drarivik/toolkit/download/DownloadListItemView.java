/*
 * A download list row that owns a check box and holds a download's id, file name and MIME type,
 * set through setData. It implements Checkable by forwarding to the check box found after
 * inflation. It also handles touches itself: a press that starts and ends inside the checkmark
 * strip at the leading edge toggles the box, and other touches go to the normal RelativeLayout
 * handling.
 */
package com.drarivik.toolkit.download;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.armorfly.premium.R;

public class DownloadListItemView extends RelativeLayout implements
        Checkable {

    private long downloadId;
    private String fileName;
    private String mimeType;

    private CheckBox checkBox;

    /**
     * Shared by all rows and read from resources only once, when the first row is built; -1 means
     * it has not been loaded yet.
     */
    private static float checkmarkAreaWidth = -1;
    private boolean pressed = false;

    public DownloadListItemView(Context context) {
        super(context);
        readCheckmarkWidth();
    }

    public DownloadListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readCheckmarkWidth();
    }

    public DownloadListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readCheckmarkWidth();
    }

    private void readCheckmarkWidth() {
        if (checkmarkAreaWidth == -1) {
            checkmarkAreaWidth = getResources().getDimensionPixelSize(R.dimen.checkmark_area);
        }
    }

    private boolean isInCheckmarkArea(MotionEvent event) {
        // In right-to-left layouts the strip is on the right. For example, with a width of 1080
        // and a 120-pixel strip, a touch counts when x is above 960 in RTL and below 120
        // otherwise.
        return isLayoutRtl() ? event.getX() > getWidth() - checkmarkAreaWidth
                : event.getX() < checkmarkAreaWidth;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // checkBox stays null until inflation finishes, so isChecked, setChecked and toggle need a
        // row inflated from a layout that contains check_box.
        checkBox = (CheckBox) findViewById(R.id.check_box);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming a down event inside the strip keeps the rest of the gesture here. The
                // pressed flag then requires the up event to land in the strip as well before the
                // box toggles.
                handled = (isInCheckmarkArea(event));
                if (handled) {
                    pressed = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (pressed && isInCheckmarkArea(event)) {
                    toggle();
                    handled = true;
                    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                }
                pressed = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
            default:
        }

        // Handled events only trigger a redraw; everything else, including move events, falls
        // through to the superclass.
        if (handled) {
            postInvalidate();
        } else {
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    @Override
    public void setChecked(boolean isChecked) {
        checkBox.setChecked(isChecked);
    }

    public void setData(long downloadId, String fileName, String mimeType, boolean visited) {
        this.downloadId = downloadId;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    @Override
    public void toggle() {
        checkBox.toggle();
    }

}
