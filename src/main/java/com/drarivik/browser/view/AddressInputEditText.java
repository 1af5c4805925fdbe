/*
 * An address-bar text field that tracks soft-keyboard visibility in keyBoardShowing. While the
 * flag is false, a tap on the focused field asks the input method to show the keyboard and sets
 * the flag. The wrapping input connection clears the flag when, on finishing composition, the
 * visible window frame ends above the root view's bottom. The stored keyboard and selection
 * listeners are called from these paths. Copy and paste from the context menu also trigger a
 * clipboard-change notice.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.RemotableViewMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.Logger;

public class AddressInputEditText extends EditText {
  private InputMethodManager inputMethodManager;
  /**
   * Read by onTouchEvent to decide whether a tap should request the keyboard. showKeyboard sets it
   * to true, and the input connection or setKeyBoardShowing can set it to false.
   */
  public boolean keyBoardShowing = false;

  public AddressInputEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  private OnTouchListener selectionChangedListener;
  private  OnKeyBoardVisibleListener keyBoardListener;

  /**
   * Tells the address bar first, then asks the input method manager. The flag is set to true
   * whether or not showSoftInput reports success.
   */
  public boolean showKeyboard() {

    BrowserActivity.getInstance().getMainController().getAddressBar().onKeyboardRequested();
    boolean isSuccess = inputMethodManager.showSoftInput(this, 0, null);

    Logger.log("keyboard", "isSuccess" + isSuccess);
    if (keyBoardListener != null && hasFocus()) {
      keyBoardListener.onKeyboardHidden(this);
    }
    keyBoardShowing = true;
    return isSuccess;
  }

  public void hideKeyboard() {
    // With no window token the view isn't attached, so there is no window to hide the keyboard
    // from.
    if (getWindowToken() != null) {
      inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }
  }


  public OnKeyBoardVisibleListener getOnKeyBoardVisibleListener() {
    return keyBoardListener;
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    // Called so that outAttrs is filled in. The returned connection is wrapped by one that
    // reports keyboard visibility.
    InputConnection editableConnection = super.onCreateInputConnection(outAttrs);

    // The wrapper passes every call to the normal editable connection (mutable, per the true flag)
    // and adds only the finishComposingText check.
    InputConnection inputConnection = new KeyboardAwareInputConnection(editableConnection, this);

    return inputConnection;
  }

  @Override
  public void onSelectionChanged(int selStart, int selEnd) {
    // The listener is called with a null view and a null event, so it must not use either
    // argument.
    if (selectionChangedListener != null) {
      selectionChangedListener.onTouch(null, null);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    Logger.log("keyboard", "onSizeChangedw=" + w + "h=" + h + "oldw" + oldw + "oldh" + oldh);
  }

  @Override
  public boolean onTextContextMenuItem(int id) {
    boolean consumed = false;
    // An exception thrown by the default menu handling is printed and the method then returns
    // false. A copy or paste id still sends the clipboard notice.
    try {
      consumed = super.onTextContextMenuItem(id);
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (id == android.R.id.copy || id == android.R.id.paste) {
      DeviceUtils.notifyClipboardChanged(getContext());
    }
    return consumed;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    boolean retValue;

    // When the flag is true, touches pass straight through. Otherwise an ACTION_UP on the focused
    // field reopens the keyboard before normal touch handling, so the first tap after the flag is
    // cleared brings the keyboard back.
    if (keyBoardShowing) {
      retValue = super.onTouchEvent(event);
    } else {
      Logger.log("keyboard", "isPressed" + isPressed());
      Logger.log("keyboard", "action" + event.getAction());
      Logger.log("keyboard", "focus" + isFocused());
      if (event.getAction() == MotionEvent.ACTION_UP && hasFocus()) {
        showKeyboard();
      }
      retValue = super.onTouchEvent(event);
    }
    return retValue;
  }

  public void setKeyBoardShowing(boolean keyBoardShowing) {
    this.keyBoardShowing = keyBoardShowing;
  }

  public void setOnKeyBoardVisibleListener(OnKeyBoardVisibleListener listener) {
    this.keyBoardListener = listener;
  }

  public void setOnSelectionChangedListener(OnTouchListener listener) {
    this.selectionChangedListener = listener;
  }

  @Override
  @RemotableViewMethod
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
  }

  public interface OnKeyBoardVisibleListener {
    void onKeyboardShown(View view);

    void onKeyboardHidden(View view);
  }


  class KeyboardAwareInputConnection extends InputConnectionWrapper {
    View hostView;

    public KeyboardAwareInputConnection(InputConnection target, TextView targetView) {
      super(target, true);
      hostView = targetView;
    }

    @Override
    public boolean finishComposingText() {
      // The delegate finishes the composition first. The result is returned unchanged whatever the
      // frame check finds.
      boolean result = super.finishComposingText();
      Rect r = new Rect();
      int sourceHeight = getRootView().getHeight();
      hostView.getWindowVisibleDisplayFrame(r);
      // Compares the bottom of the visible frame with the root view's height. With a height of
      // 1920 and a bottom of 1100, they differ, so the listener's onKeyboardShown runs and the
      // flag is cleared. When they are equal, nothing happens.
      if (r.bottom != sourceHeight) {
        Logger.log("finishComplsingTextRect", r.toShortString());
        if (getOnKeyBoardVisibleListener() != null) {
          keyBoardListener.onKeyboardShown(hostView);
        }

        keyBoardShowing = false;

      }
      return result;
    }
  }


}
