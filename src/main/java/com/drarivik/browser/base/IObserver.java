/*
 * Callback contract for objects that MessageDispatcher hands dispatched Messages to; the
 * dispatcher ignores the boolean result.
 */
package com.drarivik.browser.base;

import android.os.Message;

public interface  IObserver {
	boolean onMessage( Message msg );
}
