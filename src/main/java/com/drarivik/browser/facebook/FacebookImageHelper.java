/*
 * Helps fetch the real image behind a link on mobile Facebook pages. injectClassCleanup keeps
 * stripping one class from page elements as the page changes. addImageUrlInterface registers a
 * JavaScript bridge named CMSpecialImageDownload on the view. extractImageUrl then runs a script
 * that finds the anchor for a given href, reads the CSS background image of an i element inside or
 * beside it, and calls that bridge. The bridge unwraps the CSS url() and asks the main container
 * to show its link context menu, so the interface must be added before any extraction runs.
 */
package com.drarivik.browser.facebook;

import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.drarivik.browser.MainController;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.core.kandroidwebview.ElementWebView;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.ui.KAndroidWebViewHolder;

/**
 * Facebook 图片助手，用于帮助下载 Facebook 页面中的真实图片。
 *
 */

public final class FacebookImageHelper {
	
	/**
	 * 清除 Facebook 页面上与图片 url 抽取有关的 class
	 * @param webView WebView
	 * @param url 当前网页的 url
	 */
	public static void injectClassCleanup(WebView webView, String url){
		// The null check comes first because isFacebookUrl calls contains on the url.
		if(url != null && isFacebookUrl(url)){
			// The listener removes itself before clearing classes, so its own edits do not fire it
			// again, and then re-adds itself. The loop runs backwards because
			// getElementsByClassName returns a live collection that shrinks as each class is
			// cleared. The final direct call handles elements already on the page.
			String script = "javascript:"
					+ "(function(){"
					+ "function onDOMSubtreeModifiedListener(){"
					+	"document.removeEventListener('DOMSubtreeModified', onDOMSubtreeModifiedListener);"
					+ 	"var elements =document.getElementsByClassName('_i81');"
					+	"for (var i = elements.length - 1; i >= 0; i--){"
					+	"elements[i].className = '';"
					+	"}"
					+	"document.addEventListener('DOMSubtreeModified',onDOMSubtreeModifiedListener);"
					+	"}"
					+	"document.addEventListener('DOMSubtreeModified', onDOMSubtreeModifiedListener);"
					+	"onDOMSubtreeModifiedListener();"
					+	"})();"
					;
			
			webView.loadUrl(script);
		}
	}
	
	/**
	 * The result never comes back as a return value, only through the CMSpecialImageDownload
	 * bridge. Each run calls facebookImageUrlResult once, passing an empty string when nothing is
	 * found.
	 */
	public static void extractImageUrl(KWebView kWebView, String anchorHerf){
		kWebView.executeJs(buildExtractScript(anchorHerf), false);
	}
	
	public static void addImageUrlInterface(ElementWebView elementWebView){
		final Object javaScriptInterface = new Object(){

			@JavascriptInterface
			public void facebookImageUrlResult(final String imageUrl) {

				// Nothing happens when the controller is null or the main container is not a
				// KAndroidWebViewHolder.
				MainController mainController = BrowserActivity.getInstance().getMainController();
				if (mainController != null) {
					final ViewGroup viewGroup = mainController.getMainContainer();
					if (viewGroup instanceof KAndroidWebViewHolder) {
						// Bridge calls arrive on a thread the WebView picks, so showing the menu
						// is handed to BackgroundExecutor instead of running here.
						BackgroundExecutor.post(0,
								new Runnable() {

									@Override
									public void run() {
										((KAndroidWebViewHolder) viewGroup).showContextMenuForLink(unwrapUrl(imageUrl));
			
									}
								});
					}
				}
			}

		};
		// This name must match the object the extract script calls; the bridge takes effect for
		// pages loaded after it is added.
		elementWebView.addJavascriptInterface(javaScriptInterface, "CMSpecialImageDownload");
	}

	
	public static boolean isFacebookUrl(String url){
		// This is a plain substring test on the whole string, and url must not be null.
		return url.contains("m.facebook.com");
	}

    private static String unwrapUrl(String src) {
        if (src == null || src.isEmpty()) {
            return "";
        }

        // Unwraps a CSS background-image value. For url("a.jpg"), which is 12 chars long,
        // substring(5, 10) gives a.jpg. For unquoted url(a.jpg), substring(4, 9) gives the same.
        // The value is expected to end with the matching closing text.
        if (src.startsWith("url(\"")) {
            return src.substring("url(\"".length(), src.length() - "\")".length());
        } else if (src.startsWith("url(")) {
            return src.substring("url(".length(), src.length() - ")".length());
        } else {
            return src;
        }
    }

    private static String buildExtractScript(String anchorHerf) {
        // 转义 href，避免破坏 JS 字符串字面量
        String escapedHref = anchorHerf == null ? null : anchorHerf.replace("\\", "\\\\")
                .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        // An anchor matches when the given href ends with its href, because indexOf starts at the
        // length difference: two 40-char hrefs search from 0. A longer anchor href gives a
        // negative start, which JS treats as 0, and a longer string cannot be found inside a
        // shorter one. The first matching anchor wins. If it has no i child with a background
        // image, its parent is searched only when the parent is a SECTION. A null href is
        // concatenated as the text null. mylog is empty, so logging does nothing.
        return "(function(" +
                "paramAnchorHref" +
                "){" +
                "function mylog(logInfo){" +
                "}" +
                "function getImageUrlFormChildElementIBackgroundImg(ancestorNode){" +
                "var images=ancestorNode.getElementsByTagName('i');" +
                "if(images&&images.length>=1){" +
                "var imageUrl=images[0].style.backgroundImage;" +
                "mylog('found target image url='+imageUrl);" +
                "if(imageUrl){" +
                "return imageUrl;" +
                "}" +
                "}" +
                "return'';" +
                "}" +
                "function getImageUrlInsideAnchor(anchorHref){" +
                "mylog('input anchor href:'+anchorHref);" +
                "var anchors=document.getElementsByTagName('a');" +
                "if(anchors){" +
                "for(var i=0;i<anchors.length;i++){" +
                "var anchor=anchors[i];" +
                "mylog('anchor '+i+':'+anchor.href);" +
                "if(anchor.href.length>0&&anchorHref.indexOf(" +
                "anchor.href," +
                "anchorHref.length-anchor.href.length" +
                ")!==-1){" +
                "mylog('found target anchor:'+anchor.href);" +
                "var resultUrl=getImageUrlFormChildElementIBackgroundImg(anchor);" +
                "if(resultUrl==''){" +
                "var sectionNode=anchor.parentNode;" +
                "if(sectionNode.tagName=='SECTION'){" +
                "mylog('not found element i inside anchor');" +
                "resultUrl=getImageUrlFormChildElementIBackgroundImg(sectionNode);" +
                "}" +
                "}else{" +
                "mylog('found i as image inside anchor');" +
                "}" +
                "CMSpecialImageDownload.facebookImageUrlResult(resultUrl);" +
                "return;" +
                "}" +
                "}" +
                "}" +
                "CMSpecialImageDownload.facebookImageUrlResult('');" +
                "mylog('not found target anchor with url:'+anchorHref);" +
                "}" +
                "getImageUrlInsideAnchor(paramAnchorHref);" +
                "})('" +
                escapedHref +
                "');";
    }

}
