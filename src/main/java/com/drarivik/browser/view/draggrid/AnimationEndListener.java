package com.drarivik.browser.view.draggrid;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener whose callbacks do nothing; callers override the ones they need.
 */
public class AnimationEndListener extends AnimatorListenerAdapter {
}
