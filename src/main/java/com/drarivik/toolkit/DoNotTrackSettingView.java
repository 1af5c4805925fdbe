/*
 * Shows a do-not-track switch with a status line. setUp fills both from the stored preference, and
 * each change updates the text, saves the preference and tells a static callback. The callback is
 * shared by every instance and keeps whatever setOnCheckedCallBack last set.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.view.impl.KCheckBox;
import com.drarivik.browser.view.impl.KSwitchButton;

public class DoNotTrackSettingView extends ToolkitContentView implements
        KSwitchButton.OnKCheckBoxOnCheckListener {
    private KCheckBox checkBox;
    private TextView statusText;
    /**
     * Static, so it is shared by all instances of this view and stays set after a view is gone,
     * until the next setOnCheckedCallBack call.
     */
    private static OnCheckedCallBack callback;

    public DoNotTrackSettingView(Context context) {
        super(context);
    }

    public DoNotTrackSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoNotTrackSettingView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnCheckedCallBack {
        public void onChecked(boolean status);
    }

    public static void setOnCheckedCallBack(OnCheckedCallBack callBack) {
        callback = callBack;
    }

    @Override
    public void onCheckChanged(View view, boolean check) {
        // The callback is called without a null check, so setOnCheckedCallBack must have been
        // called before the user can toggle the switch.
        callback.onChecked(check);

        if (check)
            statusText.setText(getResources().getString(
                    R.string.setting_do_not_track_content_on));
        else
            statusText.setText(getResources().getString(
                    R.string.setting_do_not_track_content_off));

        PrefSettingsModel.getInstance().saveDoNotTrack(check);
    }

    @Override
    public void setTitle(Activity activity) {
        activity.setTitle(R.string.do_not_track);
    }

    @Override
    public void setUp() {
        checkBox = (KCheckBox) findViewById(R.id.open_do_not_track);
        statusText = (TextView) findViewById(R.id.name);

        // The initial state is applied before the listener is attached, so setting it here never
        // reaches onCheckChanged.
        if (PrefSettingsModel.getInstance().isDoNotTrack()) {
            statusText.setText(getResources().getString(
                    R.string.setting_do_not_track_content_on));
            checkBox.setChecked(true);
        } else {
            statusText.setText(getResources().getString(
                    R.string.setting_do_not_track_content_off));
            checkBox.setChecked(false);
        }
        this.checkBox.setOnCheckListener(this);
    }
}
