package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (a jar from Google,
 * not on Maven Central): SERVICE_MISSING's dialog, which offers to install the YouTube app.
 */
public enum YouTubeInitializationResult {
    SERVICE_MISSING;

    public Dialog getErrorDialog(final Activity activity, final int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("This video needs the YouTube app.")
                .setPositiveButton("Get YouTube", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent market = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.youtube"));
                        try {
                            activity.startActivityForResult(market, requestCode);
                        } catch (ActivityNotFoundException e) {
                            // no app store on this device
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
