/*
 * Static reflection helpers that read or write a declared field by name and use that to reach into
 * framework objects. disableAccessibilityManager forces the accessibility manager's enabled flag
 * to false on API 16 to 18. clearWebViewCallbacks finds the WebView's callback proxy Handler,
 * drops its queued work and wakes one waiter. Every reflection failure is printed and swallowed,
 * so callers get null or an unchanged field rather than an exception.
 */
package com.drarivik.browser.base;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;

import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.ReflectUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectionHelper {
	
	/**
	 * getDeclaredField searches only one class, either the object's own class or its direct
	 * superclass, never further ancestors. A missing or inaccessible field yields null; obj must
	 * not be null.
	 */
	public static Object getField(Object obj, String filedName, boolean isSuperClass) {
		Class<?> clz = null ;
		Object retObject = null;
		if (isSuperClass) {
			clz = obj.getClass().getSuperclass() ;
		} else {
			clz = obj.getClass() ;	
		}
		Field field;
		try {
			field = clz.getDeclaredField( filedName );
			field.setAccessible( true );
			retObject = field.get( obj );
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return retObject;
	}
	
	/**
	 * Acts only from JELLY_BEAN up to but excluding KITKAT, that is API 16 to 18; on other levels
	 * the call does nothing.
	 */
	public static void disableAccessibilityManager(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			AccessibilityManager am = AccessibilityManager.getInstance( context );
			Logger.d( "ReflectionHook","am isEnabled:" + am.isEnabled() );

			// The enabled state is logged just before it is overwritten; setField looks for
			// mIsEnabled only on the manager's own runtime class.
			setField( am, "mIsEnabled", false );
		}
	}
	
	/**
	 * 清除WebView上的回调
	 */
	public static void clearWebViewCallbacks(WebView wv) {
		// 低于16时字段位于WebView的父类中
		boolean isSuperClass = true;
		Object webViewObj = wv;
		// API 16 to 18 reads the field from the WebViewClassic object behind the WebView, on its
		// own class. Below 16 it reads from WebView's superclass. On 19 and above the target is
		// nulled and nothing happens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// classic
			try {
				Class<?> webViewClassicClz;
				webViewClassicClz = ReflectUtils.loadClass( "android.webkit.WebViewClassic" );
				Method m = ReflectUtils.getMethod( webViewClassicClz, "fromWebView", WebView.class );
				webViewObj = m.invoke( null, wv );
			} catch (Exception e) {
				// Nulling the target on failure makes the later field read skip entirely instead
				// of probing the wrong object.
				wv = null ;  
				webViewObj = null ;
				Logger.e( "ReflectionHook","WebViewClassic.fromWebView exception" + e.getMessage() );
			}
			isSuperClass = false;

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			isSuperClass = false;
			wv = null ;
			webViewObj = null ;
		}
		
		if (webViewObj != null) {
			Object callbackProxy = getField(webViewObj, "mCallbackProxy", isSuperClass);
			if (callbackProxy != null && callbackProxy instanceof Handler) {
				Handler handler = (Handler)callbackProxy;
				// A null token removes every pending callback and message on this handler, not
				// just ones with a particular token.
				handler.removeCallbacksAndMessages( null );

				// notify() requires holding the handler's monitor, and it wakes at most one thread
				// waiting on that same object.
				synchronized (handler) {
					handler.notify();
				}

			}
		}
	}
	

	/**
	 * Writes a field declared on obj's own class only; on any reflection failure the field keeps
	 * its old value and the error is only printed.
	 */
	public static void setField(Object obj, String filedName, Object value) {
		Class<?> clz = null ;
		clz = obj.getClass() ;
		Field field;
		try {
			field = clz.getDeclaredField( filedName );
			field.setAccessible( true );
			field.set( obj, value);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
	}

}
