/*
 * Contract for saving a home page's state and restoring it from a Bundle.
 */
package com.drarivik.browser.home.view;

import android.os.Bundle;

public interface HomePageStateListener {
    Object saveState();

    void resetState(Bundle bundle);
}
