/*
 * Adapts an android.webkit.WebSettings to IKWebSettings, mostly by direct delegation. The
 * constructor captures the WebView's user agent once and, on API levels above 19, caps a Chrome
 * version in it at 44.0.2403.119. Below API 19 it also turns on link prefetch through reflection.
 * An incognito flag forces form-data saving, password saving and app cache to false in their
 * setters. Layout and plugin enums are mapped to the framework's enums, and two setters skip the
 * framework call when the value would not change.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import com.drarivik.browser.core.apis.IKWebSettings;
import com.drarivik.browser.utils.Logger;

import java.lang.reflect.Method;

import ks.cm.antivirus.pkgutil.AppPackageUtil;

/**
 * Each interface method forwards to the WebSettings call of the same name.
 */
class WebSettingsWrapper implements IKWebSettings
{
	/**
	 * Every setting call is applied to this object.
	 */
	private WebSettings webSettings;
	/**
	 * Captured once in the constructor and returned by getDefaultUserAgent; setUserAgentString
	 * does not change it.
	 */
	private String userAgent;
        /**
         * Read only when setSaveFormData, setSavePassword or setAppCacheEnabled is called, so
         * changing it later does not alter values already applied.
         */
        private boolean incognito = false;

	public WebSettingsWrapper(WebSettings webSettings)
    {	
        this.webSettings = webSettings;
        // Always null in a new object, so this block runs on every construction.
        if ( userAgent == null )
        {
            userAgent = this.webSettings.getUserAgentString();

            // KITKAT is API 19, so the cap applies from API 20 upward and only when "Chrome"
            // appears in the string.
            if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && userAgent.contains("Chrome") )
            {
                int index = userAgent.indexOf("Chrome");
                // The +1 skips the "/" after "Chrome". For "Chrome/44.0.2403.119 Mobile", sub
                // starts at "44.0.2403.119 Mobile" and the first space ends the version.
                String sub = userAgent.substring(index + "Chrome".length() + 1);
                index = sub.indexOf(" ");
                // With no space after the version, or a space at index 0, the user agent is left
                // unchanged.
                if ( index > 0 )
                {
                    String version = sub.substring(0,index);

                    if ( AppPackageUtil.compareVersions(version, "44.0.2403.119") > 0 )
                    {
                        // The pattern needs a trailing space and rewrites every matching Chrome
                        // token. A version equal to the cap is not greater, so it is left alone.
                        userAgent = userAgent.replaceAll("Chrome/[0-9.]+ ", "Chrome/44.0.2403.119 ");
                    }
                }
            }
        }
        
        applyLinkPrefetch();
    }
	
    /**
     * The method is found by name at run time. A missing method or failed call is swallowed,
     * leaving prefetch at its default.
     */
    private void applyLinkPrefetch()
    {
        try 
        {
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
            {		
                Method ret = webSettings.getClass().getMethod("setLinkPrefetchEnabled", new Class[]{boolean.class});
                if ( ret != null )
                {
                    ret.setAccessible(true);
                    ret.invoke(webSettings, new Object[]{true});
                }
            }
        } 
        catch (Throwable e) 
        {
        }      
    }
	
	
    @Override
    public String getDefaultUserAgent(Context context)
    {
        return userAgent;
    }

	@Override
	public void setTextZoom(int zoom)
	{
		webSettings.setTextZoom(zoom);
	}

	@Override
	public void setLayoutAlgorithm(LayoutAlgorithm layout)
	{
		android.webkit.WebSettings.LayoutAlgorithm algo= android.webkit.WebSettings.LayoutAlgorithm.NORMAL;
		switch(layout)
		{
			case NORMAL:
				algo = android.webkit.WebSettings.LayoutAlgorithm.NORMAL;
				break;
			case NARROW_COLUMNS:				
				algo = android.webkit.WebSettings.LayoutAlgorithm.NARROW_COLUMNS;
				break;
			case SINGLE_COLUMN:
				// SINGLE_COLUMN 按 NORMAL 处理
				android.webkit.WebSettings.LayoutAlgorithm.SINGLE_COLUMN.ordinal();
				break;
			default:
				algo = android.webkit.WebSettings.LayoutAlgorithm.NORMAL;
				break;	
		}
		
		try{
		// Any exception from the framework is swallowed, so the earlier layout setting stays in
		// force.
		webSettings.setLayoutAlgorithm(algo);
		}catch(Exception e)
		{
			
		}
	}

	
	@Override
	/**
	 * 设置插件
	 */
	public void setPluginState(PluginState p)
	{
		// A null or unmatched value makes no call, so the current plugin state stays.
		if ( PluginState.ON == p )
		{
			webSettings.setPluginState(android.webkit.WebSettings.PluginState.ON);
		}
		else if ( PluginState.ON_DEMAND == p )
		{
			webSettings.setPluginState(android.webkit.WebSettings.PluginState.ON_DEMAND);
		}
		else if ( PluginState.OFF == p )
		{
			webSettings.setPluginState(android.webkit.WebSettings.PluginState.OFF);
		}
	};

	@Override
	/**
	 * 设置UA
	 */
	public void setUserAgentString(String userAgent)
	{
		webSettings.setUserAgentString(userAgent);
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	
	/**
	 *  设置是否启用Javascript
	 */
	public void setJavaScriptEnabled(boolean flag)
	{
		webSettings.setJavaScriptEnabled(flag);
	}

	@Override
	/**
	 * 是否启用Javascript
	 */
	public boolean isJavaScriptEnabled()
	{
		return webSettings.getJavaScriptEnabled();
	}

	@Override
	/**
	 * 获得UA
	 */
	public String getUserAgentString()
	{
		return webSettings.getUserAgentString();
	}

	@Override
	/**
	 * 设置缓存模式
	 */
	public void setCacheMode(int mode)
	{
		// Writes only when the mode differs from the current one.
		if (webSettings.getCacheMode() != mode)
		{
			webSettings.setCacheMode(mode);
		}
	}

	@Override
	/**
	 * 设置默认编码
	 */
	public void setDefaultTextEncoding(String encoding)
	{
		webSettings.setDefaultTextEncodingName(encoding);
	}

	@Override
	/**
	 * 设置是否自动加载图片
	 */
	public void setLoadsImagesAutomatically(boolean flag)
	{
		webSettings.setLoadsImagesAutomatically(flag);
	}

	@Override
	public String getDatabasePath()
	{
		return webSettings.getDatabasePath();
	}

	@Override
	/**
	 * 设置最小字号
	 */
	public void setMinimumFontSize(int size)
	{
		webSettings.setMinimumFontSize(size);
	}

	@Override
	/**
	 * 设置 App Cache 路径
	 */
	public void setAppCachePath(String path)
	{
		webSettings.setAppCachePath(path);
	}

	@Override
	/**
	 * 设置是否支持DOM StorageAPI
	 */
	public void setDomStorageEnabled(boolean flag)
	{
		webSettings.setDomStorageEnabled(flag);
	}

	@Override
	/**
	 * 设置默认字号大小
	 */
	public void setDefaultFontSize(int size)
	{
		webSettings.setDefaultFontSize(size);
	}

	@Override
	/**
	 * 设置固定大小字号
	 */
	public void setDefaultFixedFontSize(int size)
	{
		webSettings.setDefaultFixedFontSize(size);
	}

	@Override
	public void setDefaultTextEncodingName(String encoding)
	{
		// Makes the same framework call as setDefaultTextEncoding.
		webSettings.setDefaultTextEncodingName(encoding);
	}

	@Override
	public String getDefaultTextEncodingName()
	{
		return webSettings.getDefaultTextEncodingName();
	}

	@Override
	/**
	 * 设置是否允许访问文件
	 */
	public void setAllowFileAccess(boolean flag)
	{
		webSettings.setAllowFileAccess(flag);
	}

	@Override
	/**
	 * 设置是否支持多窗口
	 */
	public void setSupportMultipleWindows(boolean flag)
	{
		webSettings.setSupportMultipleWindows(flag);
	}

        public boolean isIncognito()
        {
            return incognito;
        }

        @Override
	/**
	 * 设置最小逻辑字号
	 */
	public void setMinimumLogicalFontSize(int size)
	{
		webSettings.setMinimumLogicalFontSize(size);
	}

	@Override
	/**
	 * 设置是否支持缩放
	 */
	public void setSupportZoom(boolean flag)
	{
		webSettings.setSupportZoom(flag);
	}

	@Override
	/**
	 * 设置文字缩放比例
	 */
	public void setDefaultZoom(int att)
	{
		// Sends the value to setTextZoom as a percentage: 150 shows text at 150% and 100 at normal
		// size.
		Logger.log("wywdbg", "setTextZoom : %d", att);
		webSettings.setTextZoom(att);
	}

	@Override
	/**
	 * 设置是否显示内置缩放控件
	 */
	public void setBuiltInZoomControls(boolean flag)
	{
		webSettings.setBuiltInZoomControls(flag);
	}

	@Override
	/**
	 * 设置是否显示缩放按钮
	 */
	public void setDisplayZoomControls(boolean flag)
	{
		webSettings.setDisplayZoomControls(flag);
	}

	@Override
	/**
	 * 设置是否保存表单数据
	 */
	public void setSaveFormData(boolean flag)
	{
		// When incognito is true this always passes false; for example, flag true with incognito
		// true gives false.
		webSettings.setSaveFormData(flag && (!this.incognito));
	}

	@Override
	/**
	 * 设置是否使用宽视口
	 */
	public void setUseWideViewPort(boolean flag)
	{
		webSettings.setUseWideViewPort(flag);
	}

	@Override
	/**
	 * 设置是否以概览模式加载页面
	 */
	public void setLoadWithOverviewMode(boolean flag)
	{
		webSettings.setLoadWithOverviewMode(flag);
	}

	@Override
	/**
	 * 设置是否启用 密码保存
	 */
	public void setSavePassword(boolean flag)
	{
		webSettings.setSavePassword(flag && (!this.incognito));
	}

	@Override
	/**
	 * 设置App Cache
	 */
	public void setAppCacheEnabled(boolean flag)
	{
		webSettings.setAppCacheEnabled(flag && (!this.incognito));
	}

	@Override
	public void setGeolocationEnabled(boolean flag)
	{
		webSettings.setGeolocationEnabled(flag);
	}

	@Override
	public void setGeolocationDatabasePath(String path)
	{
		webSettings.setGeolocationDatabasePath(path);
	}

	@Override
	public void setDatabaseEnabled(boolean flag)
	{
		webSettings.setDatabaseEnabled(flag);
	}

	@Override
	public void setDatabasePath(String path)
	{
		webSettings.setDatabasePath(path);
	}

	@Override
	/**
	 * 设置是否支持document.open()和window.open()
	 */
	public void setJavaScriptCanOpenWindowsAutomatically(boolean flag)
	{
		webSettings.setJavaScriptCanOpenWindowsAutomatically(flag);
	}

	@Override
	/**
	 * 设置是否允许访问 content URL
	 */
	public void setAllowContentAccess(boolean flag)
	{
		webSettings.setAllowContentAccess(flag);
	}

	@Override
	/**
	 * 设置是否需要初始焦点
	 */
	public void setNeedInitialFocus(boolean flag)
	{
		webSettings.setNeedInitialFocus(flag);
	}

	@Override
	/**
	 * 设置 file URL 中的 JS 是否可访问其他 file URL
	 */
	public void setAllowFileAccessFromFileURLs(boolean flag)
	{
		webSettings.setAllowFileAccessFromFileURLs(flag);
	}

	@Override
	/**
	 * 设置是否阻止加载网络图片
	 */
	public void setBlockNetworkImage(boolean flag)
	{
		// Skips the framework call when the requested value is already set.
		if (flag != webSettings.getBlockNetworkImage())
		{
			webSettings.setBlockNetworkImage(flag);
		}
	}

	@Override
	public void setPageCacheCapacity(int capacity)
	{
		// Only older WebViews have this method. It is looked up by reflection and any failure is
		// ignored.
		try
		{
			Method method = webSettings.getClass().getMethod("setPageCacheCapacity", new Class[]{int.class});
			method.setAccessible(true);
			method.invoke(webSettings, new Object[]{capacity});
		}
		catch (Throwable e)
		{
		}
	}

        /**
         * Values are not reapplied, so this must be called before the three masked setters for it
         * to have any effect.
         */
        public void setIncognito(boolean incognito)
        {
            this.incognito = incognito;
        }

    public void setMultiWindowSupport(boolean enable) 
    {
          // Makes the same call as setSupportMultipleWindows.
          webSettings.setSupportMultipleWindows(enable);
    }
    
    
	

}
