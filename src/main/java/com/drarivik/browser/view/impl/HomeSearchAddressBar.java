/*
 * Inflates its layout into itself, sends taps on the logo, clear and confirm buttons to onClick,
 * watches the input as its own TextWatcher, and shows the default engine's logo. setState cancels
 * any running move, works out a target offset and alpha from the new state, then either jumps
 * there or runs a ValueAnimator from the current values. One-shot listeners kept per target state
 * in transitionListeners are removed and called when a move to that state ends. The confirm label
 * and the clear button follow the trimmed input, and a confirm tap uses the same test to choose
 * between confirming and cancelling.
 */
package com.drarivik.browser.view.impl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController.PageState;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.home.view.AsyncImageView;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.SearchItemRepository;
import com.drarivik.browser.screen.controller.ChoiceSearchEngineController;
import com.drarivik.browser.style.SearchAddressBarStyle;

import java.util.HashMap;

/**
 * Search box of the search page opened from home: the engine logo (a tap picks another engine),
 * the input, a clear button and a button that searches when there is text and cancels otherwise.
 * setState moves it between the home/web position and the search position; the listener set
 * for a state with setTransitionListener hears when the move to that state ends.
 */
public class HomeSearchAddressBar extends FrameLayout implements View.OnClickListener, TextWatcher {

    private EditText editText;
    private AsyncImageView engineLogo;
    private View clearButton;
    private TextView confirmButton;
    private AddressBar.OnAddressBarClickListener clickListener;
    private SmartInputPage.OnEngineSearchChangeListener engineChangeListener;
    private SmartSearchInputView searchInputView;
    private boolean nightMode;
    private PageState state = PageState.None;
    /**
     * Holds at most one pending listener per state; each is removed as it fires, so it runs once.
     */
    private final HashMap<PageState, Animator.AnimatorListener> transitionListeners =
            new HashMap<PageState, Animator.AnimatorListener>();
    /**
     * The running move, kept so that a later setState can cancel it before starting its own.
     */
    private ValueAnimator animator;

    public HomeSearchAddressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.home_search_address_bar, this, true);
        editText = (EditText) findViewById(R.id.home_search_edit_text);
        engineLogo = (AsyncImageView) findViewById(R.id.address_bar_search_logo);
        clearButton = findViewById(R.id.address_clear_input);
        confirmButton = (TextView) findViewById(R.id.address_confirm_button);
        engineLogo.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        editText.addTextChangedListener(this);
        // Runs the watcher once by hand so the buttons match the starting text before any typing:
        // with empty text the clear button is gone and the confirm button reads as cancel.
        afterTextChanged(editText.getText());
        // With no default engine, the logo keeps whatever the layout gives it.
        SearchEngine engine = PrefSettingsModel.getInstance().getDefaultSearchItem();
        if (engine != null) {
            showEngineLogo(engine);
        }
    }

    private void showEngineLogo(SearchEngine engine) {
        // A bitmap the engine already holds is shown at once; otherwise the icon URL is handed to
        // the image view to load.
        if (engine.getLargeIcon() != null) {
            engineLogo.setImageBitmap(engine.getLargeIcon());
        } else {
            engineLogo.setImageURL(engine.getIconUrl());
        }
    }

    public void setAddressBarClickListener(AddressBar.OnAddressBarClickListener listener) {
        clickListener = listener;
    }

    public void setSearchInputView(SmartSearchInputView view) {
        searchInputView = view;
    }

    public void setIsNightMode(boolean night) {
        nightMode = night;
    }

    public EditText getInputEditText() {
        return editText;
    }

    public void setSearchEngineChangeListener(SmartInputPage.OnEngineSearchChangeListener listener) {
        engineChangeListener = listener;
    }

    /**
     * Mode 0 (day) or 256 (night) of SearchAddressBarStyle: bar and input backgrounds, text colour.
     */
    public void setAddressBarStyle(int mode) {
        // The second argument picks the resource: 0 is the bar background, 1 the input background,
        // 2 the text colour and 4 the hint colour.
        setBackgroundResource(SearchAddressBarStyle.getResource(mode, 0));
        editText.setBackgroundResource(SearchAddressBarStyle.getResource(mode, 1));
        editText.setTextColor(getResources().getColor(SearchAddressBarStyle.getResource(mode, 2)));
        editText.setHintTextColor(getResources().getColor(SearchAddressBarStyle.getResource(mode, 4)));
    }

    /**
     * Search places the bar at the top with the keyboard up; HomePage and WebPage place it lower,
     * where the page's own bar sits. With animate the move takes 266 ms.
     */
    public void setState(final PageState newState, boolean animate) {
        // Cancelling makes the old animator call its end listeners, so a listener waiting for the
        // previous target state fires even though that move was cut short.
        if (animator != null) {
            animator.cancel();
        }
        state = newState;
        // Starting from the current offset lets an interrupted move carry on from where it stopped
        // instead of jumping.
        final float from = getTranslationY();
        // Search sits at offset 0 and every other state one header height lower; with a 48 px
        // header, going from Search to HomePage runs the offset from 0 to 48.
        final float to = newState == PageState.Search ? 0
                : getResources().getDimensionPixelSize(R.dimen.search_input_tab_header_height);
        final float alphaTo = newState == PageState.Search ? 1f : 0f;
        if (newState == PageState.Search) {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
        if (!animate) {
            setTranslationY(to);
            setAlpha(alphaTo);
            // Removing the entry keeps the listener to one call; since nothing runs, it gets a
            // new, unstarted animator only to fill the Animator argument.
            Animator.AnimatorListener listener = transitionListeners.remove(newState);
            if (listener != null) {
                listener.onAnimationEnd(ValueAnimator.ofFloat(0, 1));
            }
            return;
        }
        final float alphaFrom = getAlpha();
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(266);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The fraction f runs from 0 to 1; halfway through a move from 48 to 0, f is 0.5
                // and the offset is 48 + 0.5 × (0 − 48) = 24.
                float f = (Float) animation.getAnimatedValue();
                setTranslationY(from + f * (to - from));
                setAlpha(alphaFrom + f * (alphaTo - alphaFrom));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The map is read at the end rather than the start, so a listener set while the
                // move runs still hears it; newState is this call's target, so a cancelled move
                // ends its own state's listener.
                Animator.AnimatorListener listener = transitionListeners.remove(newState);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        animator.start();
    }

    /**
     * The listener hears the end of the current or next move to this state, once.
     */
    public void setTransitionListener(PageState pageState, Animator.AnimatorListener listener) {
        // A later call for the same state replaces the earlier listener. The entry stays until a
        // move to that state ends, so one set while the bar already rests in that state waits for
        // the next setState.
        transitionListeners.put(pageState, listener);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Seen before the keyboard gets the key; only the release is consumed, and only when an
        // input view is set, whose show is then called instead of the usual back handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && searchInputView != null) {
            searchInputView.show();
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.address_bar_search_logo:
                ChoiceSearchEngineController.showSearchEngineDialog(getContext(), nightMode, 15,
                        new ChoiceSearchEngineController.SearchEngineChangeListener() {
                            @Override
                            public void onChange(String engineName, int engineIndex) {
                                // An unknown name leaves the old logo in place, but the change
                                // listener is still told.
                                SearchEngine engine = SearchItemRepository.getSearchEngine(getContext(), engineName);
                                if (engine != null) {
                                    showEngineLogo(engine);
                                }
                                if (engineChangeListener != null) {
                                    engineChangeListener.onSearchEngineChanged(engineName, engineIndex);
                                }
                            }
                        });
                break;
            case R.id.address_clear_input:
                editText.setText("");
                break;
            case R.id.address_confirm_button:
                if (clickListener != null) {
                    // Text of only spaces counts as empty and cancels, matching the label set in
                    // afterTextChanged.
                    if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
                        clickListener.onConfirmClick();
                    } else {
                        clickListener.onCancelClick();
                    }
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed, so input of only spaces hides the clear button and shows the cancel label.
        boolean empty = TextUtils.isEmpty(s.toString().trim());
        clearButton.setVisibility(empty ? View.GONE : View.VISIBLE);
        confirmButton.setText(empty ? R.string.search_address_bar_cancel : R.string.urlsuggestion_search);
    }
}
