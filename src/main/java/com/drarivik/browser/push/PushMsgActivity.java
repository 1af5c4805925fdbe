/*
 * onCreate reads all of the dialog's texts, the update link and the push id from the starting
 * intent's extras, keeping the link and the id in fields for the click handler. Both buttons share
 * one onClick that tells them apart by view id, reports the choice through a ReportUrlBuilder sent
 * on a background thread, and closes the dialog in every case.
 */
package com.drarivik.browser.push;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.BackgroundExecutor;

/**
 * The update dialog opened from the update push's notification (UpdatePushHandler). The right
 * button opens update_url and reports the click (action 2), the left one closes it (action 3).
 */
public class PushMsgActivity extends Activity implements View.OnClickListener {
    /**
     * Null when the extra is absent; the right button then only reports and closes.
     */
    private String updateUrl;
    private String pushId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_msg_activity);
        Intent intent = getIntent();
        updateUrl = intent.getStringExtra("update_url");
        pushId = intent.getStringExtra("pushid");

        ((TextView) findViewById(R.id.push_msg_title)).setText(intent.getStringExtra("title"));
        String version = intent.getStringExtra("udpate_version");
        // The version line is filled only for a non-empty version; otherwise the layout's text
        // stays.
        if (!TextUtils.isEmpty(version)) {
            ((TextView) findViewById(R.id.push_msg_version)).setText(getString(R.string.push_update_version, version));
        }
        ((TextView) findViewById(R.id.push_msg_subtitle)).setText(intent.getStringExtra("update_subtitle"));
        ((TextView) findViewById(R.id.push_msg_content)).setText(intent.getStringExtra("content"));
        Button left = (Button) findViewById(R.id.push_msg_btn_left);
        Button right = (Button) findViewById(R.id.push_msg_btn_right);
        // An empty button text from the push keeps the layout's default.
        if (!TextUtils.isEmpty(intent.getStringExtra("update_btn_left"))) {
            left.setText(intent.getStringExtra("update_btn_left"));
        }
        if (!TextUtils.isEmpty(intent.getStringExtra("update_btn_right"))) {
            right.setText(intent.getStringExtra("update_btn_right"));
        }
        left.setOnClickListener(this);
        right.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons use this listener, so any other id is the left button.
        if (v.getId() == R.id.push_msg_btn_right) {
            // The report is queued before the link is opened, so it is sent even when no app can
            // open the link.
            report(2);
            if (!TextUtils.isEmpty(updateUrl)) {
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(view);
                } catch (ActivityNotFoundException e) {
                    // nothing can open the update link
                }
            }
        } else {
            report(3);
        }
        // Closes the dialog whichever button was pressed and whether or not the link opened.
        finish();
    }

    private void report(final int action) {
        // The builder is made here with the application context; only send(), which does the
        // network I/O, runs on the background thread.
        final ReportUrlBuilder builder = ReportUrlBuilder.create(getApplicationContext())
                .setPushId(pushId).setAction(action);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                builder.send();
            }
        });
    }
}
