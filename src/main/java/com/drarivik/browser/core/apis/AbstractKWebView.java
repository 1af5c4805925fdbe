/*
 * Base container for a browser web view that swallows the finger-up event which ends a long press.
 * A caller marks the long press with setLongClickUrl, and the next ACTION_UP reaching
 * dispatchTouchEvent is consumed instead of dispatched. On systems older than KitKat, the flipper
 * child also gets a shifted move and a cancel. The nested HitTestInfo and WebViewConfig classes
 * are value holders for hit-test results and view settings.
 */
package com.drarivik.browser.core.apis;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.drarivik.browser.core.kandroidwebview.KAndroidWebViewFlipper;
import com.drarivik.browser.core.kandroidwebview.WebViewFactory;

public abstract class AbstractKWebView extends FrameLayout {

	/**
	 * Non-empty only between setLongClickUrl and the next ACTION_UP, which always resets it to
	 * null.
	 */
	private String longClickUrl;
	
    public AbstractKWebView(Context context) {
		super(context);
	}

	public AbstractKWebView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	public AbstractKWebView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_UP){
			try{
				if(!TextUtils.isEmpty(longClickUrl)){
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						// 长按之后在低版本系统上补发一次移动和取消事件
						
						View netWebView = getChildAt(0);
						if (netWebView != null && netWebView instanceof KAndroidWebViewFlipper) {
							
							// Works on a copy so the caller's event stays unchanged; the copy is
							// recycled after both deliveries.
							ev = MotionEvent.obtain(ev);
							ev.setLocation(ev.getX()+50, ev.getY());
							ev.setAction(MotionEvent.ACTION_MOVE);
							netWebView.onTouchEvent(ev);
							
							// The moved copy becomes the cancel, so it also sits at x + 50.
							ev.setAction(MotionEvent.ACTION_CANCEL);
							netWebView.onTouchEvent(ev);
							ev.recycle();
						}
					}
					// Returning true skips super.dispatchTouchEvent, so children never see this
					// ACTION_UP; the finally block still clears the URL.
					return true;
				}
			}finally{
				longClickUrl = null;
			}
		}
		
		return super.dispatchTouchEvent(ev);
	}

	public abstract View getWebView();

    public static class HitTestInfo {
    	private WebView.HitTestResult hitTestResult = null;
    	
    	private boolean overridden;
    	
    	private int type;
    	private String extra;
    	
    	private View view;
    	
    	public HitTestInfo(WebView.HitTestResult hitTestResult) {
    		this.hitTestResult = hitTestResult;
    	}
    	
    	public HitTestInfo() {
		}

        /**
         * Values from setTypeAndExtra win over the wrapped result; with neither set, the type is
         * 0, and getExtra likewise falls back to an empty string.
         */
        public int getType() {
        	if (overridden) {
        		return type;
        	} 
        	return (hitTestResult != null) ? hitTestResult.getType() : 0;
        }
        
        public void setTypeAndExtra(int type, String extra) {
        	overridden = true;
        	this.type = type;
        	this.extra = extra;
        }
        
        public void setView(View view) {
        	this.view = view;
        }

        public String getExtra() {
        	if (overridden) {
        		return extra;
        	}
        	return (hitTestResult != null) ? hitTestResult.getExtra() : "";
        }
        
        public View getView() {
        	return view;
        }
    }
    
    /**
     * Plain holder where each getter returns what its setter stored, giving false or null until
     * set.
     */
    public static class WebViewConfig {
    	
    	private Context context;
    	private boolean enabled;
        private boolean fullscreen;
        private IKWebViewSaveState saveState;
        private WebViewFactory kState;
        
        public Context getContext() {
			return context;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		public void setSaveState(IKWebViewSaveState saveState) {
            this.saveState = saveState;
        }

        public void setKState(WebViewFactory kState) {
            this.kState = kState;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public boolean isFullscreen() {
            return fullscreen;
        }

        public WebViewFactory getKState() {
            return kState;
        }
    }

	public void setLongClickUrl(String longClickUrl) {
		this.longClickUrl = longClickUrl;
	}
}
