/*
 * Every method here, the constructor included, has an empty body, so creating it or calling reset
 * or onActivityResult has no effect.
 */
package com.drarivik.browser.view.impl;

import android.content.Intent;

public class ActivityResultHandler {

	public ActivityResultHandler(){}

	public void reset(){}

	public void onActivityResult(int requestCode, int resultCode, Intent data){}
}
