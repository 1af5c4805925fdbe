package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdError (com.facebook.ads, not on Maven Central).
 */
public class AdError {
    public static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
