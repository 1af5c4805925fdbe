/*
 * Declares the Activity callbacks that a controller can receive from its host activity. They cover
 * lifecycle and state saving, options and context menus, key, touch, trackball and generic motion
 * events, action modes, activity results, new intents and configuration changes. The signatures
 * follow their Activity counterparts except where noted.
 */
package com.drarivik.browser.screen.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

public interface IActivityController {

    public void onPause();

    public void onResume();

    public void onSaveState(Bundle savedInstanceState);

    public void onRestoreState(Bundle savedInstanceState);

    public void onStart();

    public void onStop();

    public void onDestroy();

    public void onRestart();

    public boolean onCreateOptionsMenu(Menu menu);

    public boolean onPrepareOptionsMenu(Menu menu);

    public boolean onOptionsItemSelected(MenuItem item);

    /**
     * Takes a plain Menu, not the ContextMenu and target view that Activity's version receives.
     */
    public void onCreateContextMenu(Menu menu);

    public boolean onContextItemSelected(MenuItem item);

    public boolean onKeyDown(int keyCode, KeyEvent event);

    /**
     * A key-down variant that receives only the KeyEvent; the key code is available from the event
     * itself.
     */
    public boolean onKeyDownEvent(KeyEvent event);

    public boolean onKeyUp(int keyCode, KeyEvent event);

    public boolean onKeyUpEvent(KeyEvent event);

    public boolean onTouchEvent(MotionEvent ev);

    public void onActivityResult(int requestCode, int resultCode, Intent data);

    public void onConfigurationChanged(Configuration newConfig);

    public void onActionModeStarted(ActionMode mode);

    public void onActionModeFinished(ActionMode mode);

    public void onNewIntent(Intent intent);

    public boolean onTrackballEvent(MotionEvent ev);

    public boolean onGenericMotionEvent(MotionEvent ev);
}
