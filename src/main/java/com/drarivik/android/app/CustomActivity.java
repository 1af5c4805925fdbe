package com.drarivik.android.app;

import android.app.Activity;

/**
 * Base of the browser's own full-screen activities (the main screen and the toolkit screens).
 * It adds nothing to Activity; the subclasses override what they need.
 */
public class CustomActivity extends Activity {
}
