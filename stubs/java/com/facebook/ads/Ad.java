package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's Ad (com.facebook.ads, the 4.x SDK is not on Maven
 * Central): the ad object handed to AdListener.
 */
public interface Ad {
}
