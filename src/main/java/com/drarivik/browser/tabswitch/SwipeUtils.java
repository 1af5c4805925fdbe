package com.drarivik.browser.tabswitch;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.ViewConfiguration;

/**
 * Fling physics of the platform's scrollers: how far a fling at a given speed travels, and how
 * long it takes to travel a given distance.
 */
public class SwipeUtils {
    private static final float INFLEXION = 0.35f;
    private static final double DECELERATION_RATE = Math.log(0.78) / Math.log(0.9);

    private static double physicalCoeff(Context context) {
        float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        return SensorManager.GRAVITY_EARTH * 39.37f * ppi * 0.84f * ViewConfiguration.getScrollFriction();
    }

    /**
     * Pixels travelled by a fling at velocity px/s.
     */
    public static double toFlingDistance(Context context, int velocity) {
        if (velocity == 0) {
            return 0;
        }
        double coeff = physicalCoeff(context);
        double l = Math.log(INFLEXION * Math.abs(velocity) / coeff);
        return coeff * Math.exp(DECELERATION_RATE / (DECELERATION_RATE - 1.0) * l);
    }

    /**
     * Milliseconds a fling takes to travel distance pixels.
     */
    public static long toFlingDuration(Context context, float distance) {
        if (distance <= 0) {
            return 0;
        }
        double l = Math.log(distance / physicalCoeff(context)) * (DECELERATION_RATE - 1.0) / DECELERATION_RATE;
        return (long) (1000.0 * Math.exp(l / (DECELERATION_RATE - 1.0)));
    }
}
