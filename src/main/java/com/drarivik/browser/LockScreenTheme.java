/*
 * Groups the visual resources of the pattern lock screen: the entry stages, the bitmaps for each
 * button and circle state, per-frame circle icons, and background drawables with color and
 * padding. ThemeBitmaps maps a LockPatternView.PatternButtonState to the matching bitmap.
 */
package com.drarivik.browser;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.drarivik.browser.lockpattern.LockPatternView;

public interface LockScreenTheme{
    public enum PatternStage {
        FIRST, SECOND, ERROR,
    }

    /**
     * Public fields filled by whoever builds the theme; nothing here checks them, so any of them
     * may be null.
     */
    static class ThemeBitmaps {
        public Bitmap circleDefault;
        public Bitmap circlePressed;
        public Bitmap btnDefault;
        public Bitmap btnPressed;
        public Bitmap btnPressedLeft;
        public Bitmap btnPressedRight;
        public Bitmap btnPressedFrame2;
        public Bitmap btnPressedLeftFrame2;
        public Bitmap btnPressedRightFrame2;
        public Bitmap circleIncorrect;
        public Bitmap btnIncorrect;
        public CircleIcons[] circleFrames;
        public boolean isAnimated;
        public boolean isHapticEnabled;

        /**
         * Each state maps to its own field, and an unmatched state falls back to circleDefault.
         * The result is null if that field was never set, and a null state throws
         * NullPointerException from the switch.
         */
        public Bitmap getButtonBitmap(LockPatternView.PatternButtonState state) {
            Bitmap curButton = null;
            switch (state) {
                case CircleDefault:
                    curButton = circleDefault;
                    break;
                case CirclePressed:
                    curButton = circlePressed;
                    break;
                case CircleIncorrect:
                    curButton = circleIncorrect;
                    break;
                case BtnDefault:
                    curButton = btnDefault;
                    break;
                case BtnPressed:
                    curButton = btnPressed;
                    break;
                case BtnPressedLeft:
                    curButton = btnPressedLeft;
                    break;
                case BtnPressedRight:
                    curButton = btnPressedRight;
                    break;
                case BtnPressedFrame2:
                    curButton = btnPressedFrame2;
                    break;
                case BtnPressedLeftFrame2:
                    curButton = btnPressedLeftFrame2;
                    break;
                case BtnPressedRightFrame2:
                    curButton = btnPressedRightFrame2;
                    break;
                case BtnIncorrect:
                    curButton = btnIncorrect;
                    break;
                default:
                    curButton = circleDefault;
                    break;
            }
            return curButton;
        }
    }

    /**
     * One frame of circle art with normal, pressed and incorrect bitmaps; size is a plain int.
     */
    static class CircleIcons {
        public Bitmap normalIcon;
        public Bitmap pressedIcon;
        public Bitmap incorrectIcon;

        public int size;
    }

    /**
     * Background drawables for the normal, pressed and error looks, plus color, padding and an
     * enabled flag. The fields are public, so the getters add no checks.
     */
    static class ThemeStyle {

        public Drawable normalBackground;
        public Drawable pressedBackground;
        public Drawable errorBackground;
        public int color;
        public int padding;
        public boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        public int getPadding() {
            return padding;
        }

        public int getColor() {
            return color;
        }
    }
}
