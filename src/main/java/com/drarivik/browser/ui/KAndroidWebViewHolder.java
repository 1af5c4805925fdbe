/*
 * Hosts one KWebView inside a FrameLayout with a lazily inflated progress bar on top, and routes
 * the web view's taps, long presses and context-menu requests through a cached hit-test result.
 * addView swaps the hosted web view and wires this holder as its listener; removeView unwires it
 * and clears the field, which other methods re-check. A long press forces a fresh hit test, then
 * onCreateContextMenu reuses that cached result, so showContextMenuForLink can rewrite it before
 * reopening the menu. While attached to a window, an event-bus listener reacts to soft-keyboard
 * events by injecting a scroll script into the page.
 */
package com.drarivik.browser.ui;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.FrameLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.browser.event.FlagCountPair;
import com.drarivik.browser.core.apis.AbstractKWebView;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.core.kandroidwebview.ElementWebView;
import com.drarivik.browser.facebook.FacebookImageHelper;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.KProgressBar;

public class KAndroidWebViewHolder extends FrameLayout implements View.OnCreateContextMenuListener,
      View.OnLongClickListener, ElementWebView.IKOnClickListener {

  /**
   * The hosted web view; null until addView receives one and again after removeView, which the
   * background script runner checks.
   */
  private KWebView webView = null;
  private KProgressBar progressBar = null;
  /**
   * Last hit test taken from the web view, shared by the click, long-click, context-menu and
   * getTag paths; null before the first hit test.
   */
  private AbstractKWebView.HitTestInfo hitTestResult;
  
  /**
   * Subscribed to the controller's event bus only between onAttachedToWindow and
   * onDetachedFromWindow. The pair's enabled flag becomes the script's show argument and its count
   * the visible height in device pixels.
   */
  private Object softKeyboardListener = new Object() {
    public void onEvent(FlagCountPair flagCountPair) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
        // The script pads the page with a placeholder div as tall as the hidden area, then scrolls
        // so the focused input's bottom plus a 10 px margin fits. Example: innerHeight 600, count
        // 800 and devicePixelRatio 2 give visible 400 and a 200 px div; an input ending at 450
        // needs 460, so it scrolls by 60. An input above the top scrolls by its top minus 10. When
        // hiding, or when nothing is hidden, the div is removed.
        String script = "(function onSoftKeyboardEvent(show, viewVisibleHeightInDevicePixel) {"
            + "\n" + "\tvar inputTopBottomMargin = 10;"
            + "\n" + "\tvar placeholderDivId = 'ArmorflySoftKeyboard';"
            + "\n" + "\tvar viewHeight = window.innerHeight;"
            + "\n" + "\tvar viewVisibleHeight = viewVisibleHeightInDevicePixel / window.devicePixelRatio;"
            + "\n" + "\tfunction myLog(message) {"
            + "\n" + "\t}"
            + "\n" + "\tfunction checkToRemovePlaceHolderDiv() {"
            + "\n" + "\t\tvar placeHolderDiv = document.getElementById(placeholderDivId);"
            + "\n" + "\t\tif (placeHolderDiv) {"
            + "\n" + "\t\t\tmyLog('remove placeholder div');"
            + "\n" + "\t\t\tplaceHolderDiv.parentNode.removeChild(placeHolderDiv);"
            + "\n" + "\t\t}"
            + "\n" + "\t}"
            + "\n" + "\tfunction insertPlaceholderDiv(height) {"
            + "\n" + "\t\tcheckToRemovePlaceHolderDiv();"
            + "\n" + "\t\tvar placeHolderDiv = document.createElement('div');"
            + "\n" + "\t\tplaceHolderDiv.setAttribute('id', placeholderDivId);"
            + "\n" + "\t\tplaceHolderDiv.style.width = '' + 1 + 'px';"
            + "\n" + "\t\tplaceHolderDiv.style.height = '' + height + 'px';"
            + "\n" + "\t\tmyLog('add placeholder div of height:' + height);"
            + "\n" + "\t\tdocument.body.appendChild(placeHolderDiv)"
            + "\n" + "\t}"
            + "\n" + "\tfunction isInput(theElement) {"
            + "\n" + "\t\tif(theElement.tagName == 'INPUT' || theElement.tagName == 'TEXTAREA') {"
            + "\n" + "\t\t\treturn true;"
            + "\n" + "\t\t}"
            + "\n" + "\t\treturn false;"
            + "\n" + "\t}"
            + "\n" + "\tfunction onSoftKeyboardShow() {"
            + "\n" + "\t\tmyLog('onSoftKeyboardShow ' + 'viewHeight=' + viewHeight + ', viewVisibleHeight=' + viewVisibleHeight);"
            + "\n"
            + "\n" + "\t\tvar focusedNode = document.activeElement;"
            + "\n" + "\t\tif (!focusedNode || !isInput(focusedNode)) {"
            + "\n" + "\t\t\tmyLog('Warning! not found focused input node');"
            + "\n" + "\t\t\treturn;"
            + "\n" + "\t\t}"
            + "\n" + "\t\t"
            + "\n" + "\t\tvar placeholderDivHeight = viewHeight - viewVisibleHeight;"
            + "\n" + "\t\tinsertPlaceholderDiv(placeholderDivHeight);"
            + "\n" + "\t\t"
            + "\n" + "\t\tmyLog('focusedNode tagName is ' + focusedNode.tagName);"
            + "\n" + "\t\tmyLog('focusedNode attribute name is ' + focusedNode.name);"
            + "\n" + "\t\tvar focusRect = focusedNode.getBoundingClientRect();"
            + "\n" + "\t\tmyLog('focusRect::' + focusRect.left + ',' + focusRect.top + ',' + focusRect.right + ',' + focusRect.bottom);"
            + "\n" + "\t\tvar scrollValue = 0;"
            + "\n" + "\t\tif (focusRect.top >= 0) {"
            + "\n" + "\t\t\tvar minRequireHeight = focusRect.bottom + inputTopBottomMargin;"
            + "\n" + "\t\t\tmyLog('minRequireHeight=' + minRequireHeight);"
            + "\n" + "\t\t\tif (viewVisibleHeight >= minRequireHeight) {"
            + "\n" + "\t\t\t\tmyLog('input visible, no need to scroll');"
            + "\n" + "\t\t\t\treturn;"
            + "\n" + "\t\t\t}"
            + "\n" + "\t\t\tscrollValue = minRequireHeight - viewVisibleHeight;"
            + "\n" + "\t\t} else {"
            + "\n" + "\t\t\tscrollValue = focusRect.top - inputTopBottomMargin;"
            + "\n" + "\t\t}"
            + "\n" + "\t\tmyLog('window.scrollBy:' + scrollValue);"
            + "\n" + "\t\tif (scrollValue != 0) {"
            + "\n" + "\t\t\twindow.scrollBy(0, scrollValue);"
            + "\n" + "\t\t}"
            + "\n" + "\t}"
            + "\n" + "\tif (show && viewHeight != viewVisibleHeight) {"
            + "\n" + "\t\tonSoftKeyboardShow();"
            + "\n" + "\t} else {"
            + "\n" + "\t\tcheckToRemovePlaceHolderDiv();"
            + "\n" + "\t}"
            + "\n" + "})(" + new StringBuffer("").append(flagCountPair.isEnabled()).append(",").append(flagCountPair.getCount()).toString() + ");";
        
        BackgroundExecutor.post(0, new Runnable() {
            @Override
            public void run() {
              // The web view may have been removed before this runs, so the field is read again
              // here rather than captured.
              if (webView != null) {
                webView.executeJs(script, false);
              }
            }
        }, 500L);
      }
      else {
        // Before KitKat no script runs; the holder itself is scrolled by the raw count.
        scrollBy(0, flagCountPair.getCount());
      }
    }
  };
  
  public KAndroidWebViewHolder(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public KAndroidWebViewHolder(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public KAndroidWebViewHolder(Context context) {
    super(context);
  }

  /**
   * True only for Facebook page URLs with hit-test type 7; callers must ensure hitTestResult is
   * non-null, which onLongClick does through a successful forced update.
   */
  private boolean isFaceBookImageType() {
    return (webView != null
        && !TextUtils.isEmpty(webView.getUrl())
        && FacebookImageHelper.isFacebookUrl(webView.getUrl())
        && 7 == hitTestResult.getType());
  }

  private boolean tryHandleImageClick(View view) {
    final boolean isFacebookImageType = isFaceBookImageType();
    if (isFacebookImageType) {
      // The long-pressed view is stored in the hit test so showContextMenuForLink can later reopen
      // the menu on it.
      hitTestResult.setView(view);
      FacebookImageHelper.extractImageUrl(webView, hitTestResult.getExtra());
    }
    return isFacebookImageType;
  }

  /**
   * Reuses the cached hit test unless forced or absent; reports a hit for any type other than 0
   * and 9, and false when there is no web view or no result.
   */
  private boolean updateHitTest(boolean forceUpdate) {
    boolean isHit = false;
    if (webView != null) {
      
      if (forceUpdate == true || hitTestResult == null) {
        hitTestResult = webView.getHitTestResult();
      }
      if (hitTestResult != null) {
        int type = hitTestResult.getType();
        if (type != 9 && type != 0) {
          isHit = true;
        }
      }
    }
    return isHit;
  }
  
  /**
   * Overwrites the cached result with type 8 and the given text, so the next onCreateContextMenu,
   * which does not refresh, builds its menu from this text.
   */
  private void setHitTestText(String s) {
    hitTestResult.setTypeAndExtra(8, s);
  }

  @Override
  public void onClick(ElementWebView view) {
    MainController mainController = BrowserActivity.getInstance().getMainController();
    // Refreshed on every tap so the gallery receives the element under this tap; type 5 opens the
    // gallery with the page URL and the hit extra.
    hitTestResult = webView.getHitTestResult();
    if (hitTestResult != null) {
      int type = hitTestResult.getType();
      String extra = hitTestResult.getExtra();
      if (type == 5) {
        // 点击--图片
        mainController.showGalleryImage(webView.getUrl(), extra, 1);
      }
    }
  }

  /**
   * An empty URL reopens the menu on the stored view unchanged; otherwise the text replaces the
   * hit result first. Nothing shows if no view was stored by a Facebook long press.
   */
  public void showContextMenuForLink(String url) {
    if (url.isEmpty()) {
      if (hitTestResult != null && hitTestResult.getView() != null) {
        hitTestResult.getView().showContextMenu();
      }
    } else {
      setHitTestText(url);
      if (hitTestResult != null && hitTestResult.getView() != null) {
        hitTestResult.getView().showContextMenu();
      }
    }
  }

  @Override
  public void addView(View child) {

    if (child instanceof KWebView) {
      // 添加网页View
      if (child != webView || indexOfChild(child) == -1) {

        // The progress bar is inflated once and registered with the tab controller for state
        // updates.
        if (progressBar == null) {
          inflate(getContext(), R.layout.common_progress_bar, this);
          progressBar = (KProgressBar) findViewById(R.id.kprogress_bar);
          BrowserActivity.getInstance().getMainController().getTabController()
              .addStateListener(progressBar);
        }

        // Going through the overridden removeView unhooks the old view's listeners and clears the
        // field before the new one is stored.
        if (webView != null) {
          removeView(webView);
        }

        webView = (KWebView) child;
        webView.setOnCreateContextMenuListener(this);
        webView.setOnLongClickListener(this);
        webView.getWebView().setIKOnClickListener(this);
        // A web view that already has a parent is tracked and wired but not re-parented here.
        if (webView.getParent() == null) {
          super.addView(webView);
        }
        webView.setFocus();
        // Keeps the progress bar drawn above the newly added web view.
        progressBar.bringToFront();
      }
    } else {
      super.addView(child);
    }
  }

  public AbstractKWebView.HitTestInfo getHitTestResult() {
    return hitTestResult;
  }

  @Override
  public Object getTag(int id) {
    // Only this id returns the cached hit test; any other id uses the normal tag lookup.
    if (2146435073 == id) {
      return hitTestResult;
    }
    return super.getTag(id);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    BrowserActivity.getInstance().getMainController().getEventBus().register(
        softKeyboardListener);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    // Not forced: keeps the result from onLongClick or setHitTestText; no menu is created when
    // there is no hit.
    boolean update = updateHitTest(false);
    // 如果创建失败了呢？不用弹出菜单了吧？
    if (update) {
      BrowserActivity.getInstance().getMainController()
          .showContextMenu(menu, v, menuInfo);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    BrowserActivity.getInstance().getMainController().getEventBus().unregister(
        softKeyboardListener);
  }

  @Override
  public boolean onLongClick(View v) {
    boolean result = true;
    // Returning false on a miss leaves the long press unconsumed.
    if (!updateHitTest(true)) {
      result = false;
    } else {
      webView.setLongClickUrl(webView.getUrl());
      // Facebook image hits extract the image URL instead of opening the context menu.
      if (!tryHandleImageClick(v)) {
        v.showContextMenu();
      }
    }
    return result;
  }

  @Override
  public void removeView(View view) {
    // 如果移除的是 WebView 则取消它的事件监听
    if (view == webView) {
      // Listeners are cleared on the inner web view, and the field is cleared before the framework
      // removal.
      View tmpView = webView.getWebView();
      tmpView.setOnCreateContextMenuListener(null);
      tmpView.setOnLongClickListener(null);
      ((ElementWebView)tmpView).setIKOnClickListener(null);
      webView = null;
    }
    super.removeView(view);
  }
}
