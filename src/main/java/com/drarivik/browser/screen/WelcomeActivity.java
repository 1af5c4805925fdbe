/*
 * Builds the agreement screen and routes its three clickable views through one onClick, which
 * tells them apart by view id: the two clause links pass a page address and a localized title to
 * PrivatePolicyActivity as string extras, and the accept button records acceptance before leaving.
 */
package com.drarivik.browser.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.env.BrowserPrefs;

/**
 * First-run screen: the user agreement. BrowserActivity comes here until it is accepted; the
 * links open the terms and the privacy policy in PrivatePolicyActivity, and accepting stores the
 * acceptance and opens the browser.
 */
public class WelcomeActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.welcome_terms).setOnClickListener(this);
        findViewById(R.id.welcome_privacy).setOnClickListener(this);
        findViewById(R.id.welcome_accept).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_terms:
                showClause("http://www.vendor.example/protocol/site/tos.html", R.string.user_agreement_terms_use);
                break;
            case R.id.welcome_privacy:
                showClause("http://www.vendor.example/protocol/site/privacy.html", R.string.user_agreement_private_policy);
                break;
            case R.id.welcome_accept:
                // Acceptance is stored before BrowserActivity starts, so that activity finds it
                // set and does not send the user back here.
                BrowserPrefs.setAgreementAccepted();
                startActivity(new Intent(this, BrowserActivity.class));
                // Finishing drops this screen from the back stack, so Back from the browser does
                // not return to the agreement.
                finish();
                break;
        }
    }

    private void showClause(String url, int titleId) {
        Intent intent = new Intent(this, PrivatePolicyActivity.class);
        // PrivatePolicyActivity must read these same keys to get the address and the title.
        intent.putExtra("com.armorfly.premium.setting_clause_load_url", url);
        intent.putExtra("com.armorfly.premium.setting_clause_title", getString(titleId));
        startActivity(intent);
    }
}
