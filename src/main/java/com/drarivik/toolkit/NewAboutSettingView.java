/*
 * An About screen that shows the app version, three underlined links and a community entry. Each
 * of the three links writes a page URL and a title string into the hosting activity's own intent
 * as extras, then replaces the activity content with the clause layout. The community entry hands
 * a URL to the browser's main controller through dispatchCommand and finishes the activity. setUp
 * wires every listener, so clicks do nothing until it has run.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;

public class NewAboutSettingView extends ToolkitContentView implements View.OnClickListener, View.OnTouchListener {

    private static final int defaultRequestCode = 21;
    private static final int fallbackRequestCode = 20;
    private int requestCode2 = defaultRequestCode;
    private int fallbackCode = fallbackRequestCode;

    public NewAboutSettingView(Context context) {
        super(context);
    }

    public NewAboutSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewAboutSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The three clause branches differ only in their URL and title resource. The extras go onto
     * the activity's current intent, not a new one, and are put there before the content view is
     * swapped.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.term_use:
            {
                // Clears the refreshed flag that MainSettingsView.refreshSettings sets to true.
                PrefSettingsModel.getInstance().setRefreshed(false);
                final Intent intent = ((Activity) getContext()).getIntent();
                //Where to go
                intent.putExtra("com.armorfly.premium.setting_clause_load_url",
                        "http://www.vendor.example/protocol/site/tos.html");
                intent.putExtra("com.armorfly.premium.setting_clause_title",
                        this.getResources().getString(R.string.user_agreement_terms_use));
                ((Activity) getContext()).setContentView(R.layout.setting_clause_layout);

                break;

            }

            case R.id.privacy_policy: {
                PrefSettingsModel.getInstance().setRefreshed(false);
                final Intent intent = ((Activity) getContext()).getIntent();
                intent.putExtra("com.armorfly.premium.setting_clause_load_url",
                        "http://www.vendor.example/protocol/site/privacy.html");
                intent.putExtra("com.armorfly.premium.setting_clause_title",
                        this.getResources().getString(R.string.user_agreement_private_policy));
                ((Activity) getContext()).setContentView(R.layout.setting_clause_layout);
                break;
            }

            case R.id.ad_choice: {
                PrefSettingsModel.getInstance().setRefreshed(false);
                final Intent intent = ((Activity) getContext()).getIntent();
                intent.putExtra("com.armorfly.premium.setting_clause_load_url",
                        "http://www.vendor.example/protocol/site/ad-choice.html");
                intent.putExtra("com.armorfly.premium.setting_clause_title",
                        this.getResources().getString(R.string.user_agreement_ad_choice));
                ((Activity) getContext()).setContentView(R.layout.setting_clause_layout);
                break;
            }

            case R.id.community:
                // Command 9 is dispatched with the community URL through the browser's main
                // controller, then this activity is finished and the tap is reported.
                BrowserActivity.getInstance().getMainController().dispatchCommand(9, "https://community.example/communities/0000000000");
                ((Activity) getContext()).finish();
                SearchEngineHelper.reportSetting(7, 107, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Returning false leaves the touch event unconsumed, so click handling on the same view still
     * runs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        }
        return false;
    }

    /**
     * The version name comes from AppEnvUtils. The three clause links are underlined by setting
     * the underline flag on each text view's paint. The community entry gets a click listener
     * without underlining.
     */
    @Override
    public void setUp() {
        ((TextView) findViewById(R.id.version_code)).setText(AppEnvUtils.getVersionName());
        TextView privacy = (TextView) this.findViewById(R.id.privacy_policy);
        privacy.getPaint().setUnderlineText(true);
        privacy.setOnClickListener(this);
        TextView term = ((TextView) this.findViewById(R.id.term_use));
        term.getPaint().setUnderlineText(true);
        term.setOnClickListener(this);
        TextView adChoice = (TextView) this.findViewById(R.id.ad_choice);
        adChoice.getPaint().setUnderlineText(true);
        adChoice.setOnClickListener(this);

        this.findViewById(R.id.community).setOnClickListener(this);
    }

    @Override
    public void setTitle(Activity act) {
        act.setTitle(R.string.setting_about_title);
    }

}
