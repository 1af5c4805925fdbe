/*
 * Builds a bottom info bar with cancel and OK buttons above one of three content layouts, chosen
 * by a ContentMode. Callers store the texts, image and mode through bind, which must run before
 * createView builds the view, because createView only reads the stored fields. A tap on either
 * button dismisses the bar first and then reports onCancel or onConfirm to the listener given to
 * setListener.
 */
package com.drarivik.browser.content.widget.infobar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.armorfly.premium.R;

public class BottomInfoBar extends InfoBar implements View.OnClickListener {
    private ContentMode contentMode;
    private String content;
    private String cancelText;
    private String okText;
    private int imageRes;
    private String title;
    private String extra;
    /**
     * Receives the button callbacks, and onClick calls it without a null check, so it must be set
     * before either button can be tapped.
     */
    private BottomInfoBarListener listener;
    /**
     * Used for every inflation in createView, in place of the context passed to createView.
     */
    private Context context;

    public BottomInfoBar(InfoBarDismissedListener onDismissedListener, Context context, InfoBarType type){
        super(onDismissedListener, type);
        this.context = context;
    }
    @Override
    protected View createView(Context context) {

        LinearLayout rootView = (LinearLayout) LayoutInflater.from(this.context)
                .inflate(R.layout.bottom_infobar, null);

        Button cancelBtn = (Button) rootView.findViewById(R.id.btn_cancel);
        cancelBtn.setText(cancelText);
        cancelBtn.setOnClickListener(this);

        Button okBtn = (Button) rootView.findViewById(R.id.btn_ok);
        okBtn.setText(okText);
        okBtn.setOnClickListener(this);

        LinearLayout contentLayout = (LinearLayout) rootView.findViewById(R.id.layout_infobar_content);
        // Any mode other than IMAGE_AND_CONTENT or TITLE_AND_CONTENT, including ONLY_CONTENT and a
        // null mode, falls through to the content-only layout.
        if (contentMode == ContentMode.IMAGE_AND_CONTENT){
            // Inflating with contentLayout as parent attaches the layout and returns contentLayout
            // itself, so the lookups below search inside that container.
            View imgContentView = LayoutInflater.from(this.context)
                    .inflate(R.layout.info_bar_img_content, contentLayout);
            ImageView img = (ImageView)imgContentView.findViewById(R.id.infobar_img);
            img.setImageResource(imageRes);
            // A null content leaves the text view with whatever text the layout defines, while the
            // title below is set even when it is null.
            if (content != null) {
                TextView contentView = (TextView) imgContentView.findViewById(R.id.infobar_content);
                contentView.setText(content);
            }
        } else if(contentMode == ContentMode.TITLE_AND_CONTENT) {
            View titleAndContentView = LayoutInflater.from(this.context)
                    .inflate(R.layout.info_bar_title_content, contentLayout);
            TextView tv = (TextView)titleAndContentView.findViewById(R.id.infobar_title);
            tv.setText(title);
            if (content != null) {
                TextView contentView = (TextView) titleAndContentView.findViewById(R.id.infobar_content);
                contentView.setText(content);
            }
        }else {
            View contentOnlyView = LayoutInflater.from(this.context)
                    .inflate(R.layout.info_bar_only_content, contentLayout);
            if (content != null) {
                TextView contentView = (TextView) contentOnlyView.findViewById(R.id.infobar_content);
                contentView.setText(content);
            }
        }

        return rootView;
    }

    public String getContent() {
        return content;
    }

    @Override
    protected InfoBarStyle getStyle() {
        return InfoBarStyle.CUSTOM;
    }

    @Override
    protected int getBackgroundResource(){
        return R.color.transparent;
    }

    @Override
    protected boolean isCloseable(){
        return false;
    }

    public void setListener(BottomInfoBarListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the values and touches no view, so a view that was already built keeps its old
     * texts and image.
     */
    public void bind(ContentMode contentMode, String content, String cancelText, String okText, int imageRes, String title, String extra){
        this.contentMode = contentMode;
        this.content = content;
        this.cancelText = cancelText;
        this.okText = okText;
        this.imageRes = imageRes;
        this.title = title;
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public void onClick(View v) {
        // The bar is dismissed before the listener runs. A click on any other view id still
        // dismisses it, but with no callback.
        dismiss();
        switch (v.getId()){
            case R.id.btn_cancel :
                listener.onCancel();
                break;
            case R.id.btn_ok :
                listener.onConfirm(v);
                break;
        }
    }

    public interface BottomInfoBarListener {
        void onConfirm(View v);
        void onCancel();
    }
    public enum ContentMode{
        IMAGE_AND_CONTENT, TITLE_AND_CONTENT, ONLY_CONTENT
    }
}
