package com.drarivik.browser.webdata;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A tab's web view state ("tabbundle") in a form that can be written to disk. Bundles are not
 * Serializable, so each one is copied into a map; nested bundles become nested maps, and values
 * that are not Serializable are dropped.
 */
public class SessionHistory implements IWebViewHistory {

    private static final long serialVersionUID = 1L;

    private static class BundleMap extends HashMap<String, Serializable> {
        private static final long serialVersionUID = 1L;
    }

    private final BundleMap state;

    private SessionHistory(BundleMap state) {
        this.state = state;
    }

    public static SessionHistory fromBundle(Bundle bundle) {
        return bundle == null ? null : new SessionHistory(toMap(bundle));
    }

    /**
     * Puts the history back under "tabbundle", the key WebTab restores it from.
     */
    public boolean saveToBundle(Bundle outState) {
        if (outState == null) {
            return false;
        }
        outState.putBundle("tabbundle", toBundle(state));
        return true;
    }

    private static BundleMap toMap(Bundle bundle) {
        BundleMap map = new BundleMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                map.put(key, toMap((Bundle) value));
            } else if (value instanceof Serializable) {
                map.put(key, (Serializable) value);
            }
        }
        return map;
    }

    private static Bundle toBundle(BundleMap map) {
        Bundle bundle = new Bundle();
        for (String key : map.keySet()) {
            Serializable value = map.get(key);
            if (value instanceof BundleMap) {
                bundle.putBundle(key, toBundle((BundleMap) value));
            } else {
                bundle.putSerializable(key, value);
            }
        }
        return bundle;
    }
}
