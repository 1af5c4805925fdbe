/*
 * A vertical placeholder that shows a loading bar, or an empty-state icon and text, or hides
 * itself entirely. One integer status drives it: each status change goes through updateView, which
 * sets the visibility of the whole view and its three children to match. It starts in the loading
 * state, applied once the children are inflated in the constructor. The icon and text ids can be
 * replaced, and they only take effect the next time the empty state is drawn.
 */
package com.drarivik.toolkit.filesmanager.widget;

import android.content.Context;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.view.IconFontTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class EmptyLayout extends LinearLayout {
    private ContentLoadingProgressBar loadingBar;
    private IconFontTextView emptyIcon;
    private TextView emptyDesc;

    // 1001 hidden, 1002 loading, 1003 empty
    private int emptyStatus = 1002;
    /**
     * Shown by the empty state; both ids are string resources, and the icon one is drawn as an
     * icon-font glyph.
     */
    private int emptyTextResId = R.string.s_empty_content_text;
    private int emptyIconResId = R.string.iconfont_download_file_icon;

    /**
     * Source-only marker on setEmptyStatus; it lists no allowed values, so nothing limits the int
     * passed in.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EmptyStatus {

    }

    public EmptyLayout(Context context) {
        this(context, null);
    }

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        initView(context);
    }

    private void initView(Context context){
        inflate(context, R.layout.layout_empty_loading, this);
        loadingBar = (ContentLoadingProgressBar) findViewById(R.id.loading_bar);
        emptyIcon =  (IconFontTextView) findViewById(R.id.empty_icon);
        emptyDesc =  (TextView) findViewById(R.id.empty_desc);
        // Applies the initial loading status; it must run after the three lookups because each
        // branch touches the children.
        updateView();
    }

    private void updateView(){
        // A value other than 1001, 1002 or 1003 matches no case and changes nothing.
        switch (emptyStatus){
            case 1001:{ // hidden
                // Hiding leaves the children's own visibility as it was, which is why the other
                // two states set each child explicitly.
                this.setVisibility(View.GONE);
                break;
            }
            case 1002:{ // loading
                this.setVisibility(View.VISIBLE);
                emptyIcon.setVisibility(View.GONE);
                emptyDesc.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                break;
            }
            case 1003:{ // empty
                this.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
                emptyIcon.setVisibility(View.VISIBLE);
                emptyDesc.setVisibility(View.VISIBLE);

                // Re-read on each entry into the empty state, which is how ids from
                // setNoFilesResId become visible.
                emptyIcon.setText(emptyIconResId);
                emptyDesc.setText(this.emptyTextResId);
                break;
            }
        }
    }

    public void hide() {
        this.emptyStatus = 1001;
        updateView();
    }

    public int getEmptyStatus() {
        return this.emptyStatus;
    }

    public void setEmptyStatus(@EmptyStatus int status) {
        this.emptyStatus = status;
        updateView();
    }

    /**
     * Replaces only the icon. Neither overload calls updateView, so an empty state already on
     * screen keeps its old content until the status is set again.
     */
    public void setNoFilesResId(int emptyIconResId) {
        this.emptyIconResId = emptyIconResId;
    }

    public void setNoFilesResId(int emptyTextResId, int emptyIconResId) {
        this.emptyTextResId = emptyTextResId;
        this.emptyIconResId = emptyIconResId;
    }

}
