package com.drarivik.browser.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

/**
 * Voice input for the address bar through the system speech recognizer.
 */
public class VoiceSearchSupport {

    private static Intent recognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        return intent;
    }

    /** True when an app on the device takes speech for recognition. */
    public static boolean isSupported(Context context) {
        PackageManager pm = context.getPackageManager();
        return !pm.queryIntentActivities(recognizerIntent(), 0).isEmpty();
    }

    public static boolean isVoiceSearchAvailable(Context context) {
        return isSupported(context);
    }

    /** Starts the recognizer; its result comes back to the activity under requestCode. */
    public static void start(Activity activity, int requestCode) {
        try {
            activity.startActivityForResult(recognizerIntent(), requestCode);
        } catch (ActivityNotFoundException e) {
            // The recognizer went away since isSupported.
        }
    }

    /** The best match the recognizer returned, or null. */
    public static String getResult(Intent data) {
        if (data == null) {
            return null;
        }
        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        return results == null || results.isEmpty() ? null : results.get(0);
    }
}
