package com.drarivik.browser.screen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.armorfly.premium.R;

/**
 * Guide shown over the system's browser chooser that SetDefaultBrowserHelper opens: it tells the
 * user to pick this browser and tap "Always". "Got it" closes it.
 */
public class SetDefaultBrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_default_browser);
        ((TextView) findViewById(R.id.set_default_guide_text)).setText(
                getString(R.string.set_default_browser_guide, getString(R.string.app_name)));
        findViewById(R.id.set_default_got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
