/*
 * Upper-cases text for display through a TextView's transformation hook, using the locale read
 * from the context's configuration when the object is built.
 */
package com.drarivik.browser.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

/**
 *
 * An imitation of android.text.method.AllCapsTransformationMethod,
 * upper-cases the source text using the context's locale.
 */
public class AllCapsTransformationMethod implements TransformationMethod {
    /**
     * Captured once in the constructor, so a later locale change is not seen by an existing
     * instance.
     */
    private Locale locale;

    public AllCapsTransformationMethod(Context context) {
        locale = context.getResources().getConfiguration().locale;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // Null passes through unchanged; otherwise toString() yields a plain String, so any spans
        // in the source are dropped before upper-casing.
        return source != null ? source.toString().toUpperCase(locale) : source;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                               Rect previouslyFocusedRect) {
        // Nothing to do
    }
}
