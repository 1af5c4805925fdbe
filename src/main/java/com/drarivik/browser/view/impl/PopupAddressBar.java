/*
 * A FrameLayout address bar that switches between home page, address entry and web page modes and
 * animates between them. setMode cancels any running animation, picks a transition from the
 * previous and the new mode, and then records the new mode. Each transition fills the shared
 * AnimationState with start and end values and reuses one ValueAnimator, whose updater moves the
 * confirm button, the background offset and the hint and input alpha. When a mode transition ends,
 * TransitionAnimatorListener forwards to the listener registered for that mode. Text changes call
 * updateButtons, security calls choose the icon and background style, and initViews must run (from
 * onFinishInflate) before any other call because it finds the views and creates the animator.
 */
package com.drarivik.browser.view.impl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.KTabController;
import com.drarivik.browser.MainController;
import com.drarivik.browser.content.widget.url.UrlFormatter;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.home.view.AsyncImageView;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.SearchItemRepository;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.controller.ChoiceSearchEngineController;
import com.drarivik.browser.stats.SearchPageStats;
import com.drarivik.browser.style.PopupAddressBarStyle;
import com.drarivik.browser.ui.widget.BgPainter;
import com.drarivik.browser.view.AddressInputEditText;
import com.drarivik.browser.view.IconFontTextView;
import com.drarivik.browser.widget.VoiceSearchSupport;
import com.drarivik.safe.SafeService;

import java.util.HashMap;

public class PopupAddressBar extends FrameLayout implements View.OnClickListener,
		KTabController.IKTabStateChangedListener {
	/**
	 * Page title held for the hint. setTitle replaces null with the loading string and leaves it
	 * unchanged while the mode is HomePage.
	 */
	private String title;
	private String goText;
	private String searchText;
	/**
	 * Compared case-insensitively with the confirm button's label, in onTouch and onClick, to
	 * decide whether the button currently acts as cancel.
	 */
	String cancelText;
	private LinearLayout searchIconLayout;
	private ImageView favIcon;
	private View backgroundView;
	/**
	 * Starts at -1 and is set back to -1 by resetSecurityIcon. It is classified through the
	 * SafeService checks in getAddressBarStyle and setNightModeBg.
	 */
	private int securityStyle = -1;
	private BgPainter bgPainter;
	private AsyncImageView searchLogo;
	private ImageView titleBarIcon;
	ImageButton voiceButton;

	/**
	 * Start and end values written by each animate method and read by whichever updater that
	 * method attaches, so only one transition's values exist at a time.
	 */
	private AnimationState animState;
	private ValueAnimator animator;

	private SlideAnimationUpdater slideUpdater;
	private IconAlphaUpdater iconUpdater;
	private SearchAnimationUpdater searchUpdater;

	TextView confirmButton;
	AddressInputEditText editText;
	IconFontTextView clearInput;
	TextView hintView;
	private TextView textBackground;

	/**
	 * The mode before the current setMode call; setMode uses it to choose a transition. setTitle,
	 * setDisplayTitle, setDisplayUrl and setSecurityIcon do nothing while it is HomePage.
	 */
	private MainController.PageState currentMode = MainController.PageState.None;
	/**
	 * Set from onUrlChanged when the URL is https. It widens the fav icon travel and decides
	 * whether IconAlphaUpdater changes the icon's alpha.
	 */
	private boolean lockIconVisible = false;

	private AddressBar.OnAddressBarClickListener addressBarClickListener;
	private InputMethodManager inputMethodManager;

	/**
	 * Created on the first setTransitionListener call, so lookups must handle null; holds at most
	 * one listener per page state.
	 */
	private HashMap<MainController.PageState, Animator.AnimatorListener> transitionListeners;

	private SmartInputPage.OnEngineSearchChangeListener engineSearchListener;

	private boolean privateBrowsing;
	private boolean nightMode;

	/**
	 * Runs when the engine dialog reports a choice: first updates the logo, then tells the outside
	 * listener if one is set.
	 */
	private ChoiceSearchEngineController.SearchEngineChangeListener engineChangeListener = new ChoiceSearchEngineController.SearchEngineChangeListener() {
		@Override
		public void onChange(String engineName, int engineIndex) {
			loadSearchEngineIcon(engineName);
			if (engineSearchListener != null) {
				engineSearchListener.onSearchEngineChanged(engineName, engineIndex);
			}
		}
	};

	public PopupAddressBar(Context context, AttributeSet attributeset) {
		super(context, attributeset);
	}

	/**
	 * Fades the fav icon in when going from home page to web page. The travel is the icon width,
	 * or, with the lock icon shown, the icon's left margin plus the fav icon width; for example a
	 * margin of 8 px and a width of 24 px give 32 px.
	 */
	private void animateFavIconIn() {
		Resources res = getContext().getResources();
		float to = (float) res.getDimensionPixelSize(R.dimen.address_icon_width);
		if (lockIconVisible) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) favIcon.getLayoutParams();
            to = params.leftMargin + res.getDimensionPixelSize(R.dimen.address_fav_icon_width);
		}

		animState.favIconFrom = 0;
		animState.favIconTo = to;
		animState.alphaFrom = 0;
		animState.alphaTo = 1;

		if (iconUpdater == null) {
            iconUpdater = new IconAlphaUpdater();
		}

		// This end listener does nothing and does not notify a registered transition listener,
		// unlike the mode transitions.
		Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
			}
		};

		animator.setDuration(266);
		// The animator is shared, so the previous transition's updater and end listener must be
		// removed first, or they would keep running alongside the new ones.
		animator.removeAllUpdateListeners();
		animator.removeAllListeners();
		animator.addUpdateListener(iconUpdater);
		animator.addListener(listener);
		animator.start();
	}

	/**
	 * Reverse of animateFavIconIn, used when going from web page to home page. When it ends, the
	 * hint returns to the input-or-search prompt.
	 */
	private void animateFavIconOut() {
		Resources res = getContext().getResources();
		float from = (float) res.getDimensionPixelSize(R.dimen.address_icon_width);
		if (lockIconVisible) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) favIcon.getLayoutParams();
			from = params.leftMargin + res.getDimensionPixelSize(R.dimen.address_fav_icon_width);
		}

		animState.favIconFrom = from;
		animState.favIconTo = 0;
		animState.alphaFrom = 1;
		animState.alphaTo = 0;

		if (iconUpdater == null) {
			iconUpdater = new IconAlphaUpdater();
		}

		Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				hintView.setText(R.string.inputorsearch);
			}
		};

		animator.setDuration(266);
		animator.removeAllUpdateListeners();
		animator.removeAllListeners();
		animator.addUpdateListener(iconUpdater);
		animator.addListener(listener);
		animator.start();
	}

	/**
	 * Home page to address entry. The confirm distance is the button width minus the input margin;
	 * for example 64 px − 8 px = 56 px, so the button slides from 56 px to 0 while the
	 * background's right edge moves from 0 to −56 px to make room. Alpha 1 to 0 fades the hint out
	 * while the input and clear button fade in.
	 */
	private void animateToAddress() {
		Resources res = getContext().getResources();
		float searchIconWidth = (float) res.getDimensionPixelSize(R.dimen.address_search_icon_width);
		float confirmButtonWidth = (float) res.getDimensionPixelSize(R.dimen.address_confirm_button_width);
		float inputMargin = (float) res.getDimensionPixelSize(R.dimen.address_input_horizontal_margin);
        confirmButtonWidth -= inputMargin;

		animState.searchIconFrom = -searchIconWidth;
		animState.searchIconTo = 0;
		animState.confirmFrom = confirmButtonWidth;
		animState.confirmTo = 0;
        animState.favIconFrom = 0;
		animState.favIconTo = searchIconWidth;
		animState.bgOffsetFrom = 0;
		animState.bgOffsetTo = -confirmButtonWidth;
		animState.alphaFrom = 1;
		animState.alphaTo = 0;

		// The input must be visible before the animation starts so that its fade-in shows.
		// updateButtons sets the clear, voice and confirm buttons for the text already present.
		editText.setVisibility(View.VISIBLE);
		updateButtons();

		if (searchUpdater == null) {
			searchUpdater = new SearchAnimationUpdater();
		}

		// The super call forwards to the listener registered for Address. After that, the hint is
		// hidden and the input takes focus with the keyboard.
		Animator.AnimatorListener listener = new TransitionAnimatorListener(MainController.PageState.Address) {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				hintView.setVisibility(View.GONE);
				editText.requestFocus();
                editText.showKeyboard();
			}
		};

		animator.setDuration(266);
		animator.removeAllUpdateListeners();
		animator.removeAllListeners();
		animator.addUpdateListener(searchUpdater);
		animator.addListener(listener);
		animator.start();
	}

	/**
	 * Reverse of animateToAddress: the confirm button slides back out by the same distance and the
	 * background edge returns to 0.
	 */
	private void animateToHomePage() {
		Resources res = getContext().getResources();
		float searchIconWidth = (float) res.getDimensionPixelSize(R.dimen.address_search_icon_width);
		float confirmButtonWidth = (float) res.getDimensionPixelSize(R.dimen.address_confirm_button_width);
		float inputMargin = (float) res.getDimensionPixelSize(R.dimen.address_input_horizontal_margin);
		confirmButtonWidth -= inputMargin;

		animState.searchIconFrom = 0;
		animState.searchIconTo = -searchIconWidth;
		animState.confirmFrom = 0;
		animState.confirmTo = confirmButtonWidth;
		animState.favIconFrom = searchIconWidth;
		animState.favIconTo = 0;
		animState.bgOffsetFrom = -confirmButtonWidth;
		animState.bgOffsetTo = 0;
		animState.alphaFrom = 0;
		animState.alphaTo = 1;

        // Shown at the start so the hint can fade in from alpha 0. Its end state is set again when
        // the animation ends.
        hintView.setVisibility(View.VISIBLE);

		if (searchUpdater == null) {
			searchUpdater = new SearchAnimationUpdater();
		}

		// Ends by hiding the input and clear button and restoring the voice button where voice
		// search is supported, after notifying the HomePage listener.
		Animator.AnimatorListener listener = new TransitionAnimatorListener(MainController.PageState.HomePage) {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				editText.setVisibility(View.GONE);
				hintView.setVisibility(View.VISIBLE);
				clearInput.setVisibility(View.GONE);
			    if(VoiceSearchSupport.isSupported(mContext)){
					voiceButton.setVisibility(View.VISIBLE);
			    }
			}
		};

		animator.setDuration(266);
		animator.removeAllUpdateListeners();
		animator.removeAllListeners();
		animator.addUpdateListener(searchUpdater);
		animator.addListener(listener);
		animator.start();
	}

	/**
	 * Web page to address entry. It uses the same values as animateToAddress but attaches the
	 * slide updater, which also brings the search icon layout back.
	 */
	private void animateToSearch() {
		Resources res = getContext().getResources();
		float searchIconWidth = (float) res.getDimensionPixelSize(R.dimen.address_search_icon_width);
		float confirmButtonWidth = (float) res.getDimensionPixelSize(R.dimen.address_confirm_button_width);
		float inputMargin = (float) res.getDimensionPixelSize(R.dimen.address_input_horizontal_margin);
		confirmButtonWidth -= inputMargin;

		animState.searchIconFrom = -searchIconWidth;
		animState.searchIconTo = 0;
		animState.confirmFrom = confirmButtonWidth;
		animState.confirmTo = 0;
		animState.favIconFrom = 0;
		animState.favIconTo = searchIconWidth;
		animState.bgOffsetFrom = 0;
		animState.bgOffsetTo = -confirmButtonWidth;
		animState.alphaFrom = 1;
		animState.alphaTo = 0;
        // With false, the slide updater shows the search icon layout once the fraction reaches
        // 0.5. animateToWebPage sets true, which hides the layout once the fraction reaches 0.5.
        animState.reversed = false;

		editText.setVisibility(View.VISIBLE);
		updateButtons();
		// The hint shows the page title while it fades out.
		hintView.setText(title);

		if (slideUpdater == null) {
			slideUpdater = new SlideAnimationUpdater();
		}

		// At the end, the whole text is selected so that typing replaces it. The confirm button is
		// then set to cancel with the cancel colour, whatever updateButtons chose at the start.
		Animator.AnimatorListener listener = new TransitionAnimatorListener(MainController.PageState.Address) {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				hintView.setVisibility(View.GONE);
                editText.requestFocus();
				editText.selectAll();
                editText.showKeyboard();
                confirmButton.setText(cancelText);
                confirmButton.setTextColor(getResources().getColor(R.color.address_bar_cancel_normal));
			}
		};

		animator.setDuration(266);
		animator.removeAllUpdateListeners();
		animator.removeAllListeners();
		animator.addUpdateListener(slideUpdater);
		animator.addListener(listener);
		animator.start();
	}

	/**
	 * Address entry back to web page: the reverse values of animateToSearch, with the search icon
	 * layout hidden from the halfway point.
	 */
	private void animateToWebPage() {
		Resources res = getContext().getResources();
		float searchIconWidth = (float) res.getDimensionPixelSize(R.dimen.address_search_icon_width);
		float confirmButtonWidth = (float) res.getDimensionPixelSize(R.dimen.address_confirm_button_width);
		float inputMargin = (float) res.getDimensionPixelSize(R.dimen.address_input_horizontal_margin);
		confirmButtonWidth -= inputMargin;

		animState.searchIconFrom = 0;
		animState.searchIconTo = -searchIconWidth;
		animState.confirmFrom = 0;
		animState.confirmTo = confirmButtonWidth;
		animState.favIconFrom = searchIconWidth;
		animState.favIconTo = 0;
		animState.bgOffsetFrom = -confirmButtonWidth;
		animState.bgOffsetTo = 0;
		animState.alphaFrom = 0;
		animState.alphaTo = 1;
        animState.reversed = true;

        hintView.setVisibility(View.VISIBLE);

		if (slideUpdater == null) {
			slideUpdater = new SlideAnimationUpdater();
		}

		Animator.AnimatorListener listener = new TransitionAnimatorListener(MainController.PageState.WebPage) {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				editText.setVisibility(View.GONE);
				hintView.setVisibility(View.VISIBLE);
				clearInput.setVisibility(View.GONE);
				if (VoiceSearchSupport.isSupported(mContext)) {
						voiceButton.setVisibility(View.VISIBLE);
				}
			}
		};

		animator.setDuration(266);
		animator.removeAllUpdateListeners();
		animator.removeAllListeners();
		animator.addUpdateListener(slideUpdater);
		animator.addListener(listener);
		animator.start();
	}

	/**
	 * Returns null when no listener map exists yet or when no listener was registered for that
	 * state.
	 */
	private Animator.AnimatorListener getTransitionListener(
		MainController.PageState pageState) {
		Animator.AnimatorListener animatorlistener;
		if (transitionListeners != null)
			animatorlistener = transitionListeners
					.get(pageState);
		else
			animatorlistener = null;
		return animatorlistener;
	}

	/**
	 * Safe or normal maps to computeStyleFlags (0, 1 or 256), warning maps to 3, and any other
	 * state maps to 2. showWarningIcon and showUnsafeIcon pass the same 3 and 2.
	 */
	private int getAddressBarStyle() {
		int i;
		if (SafeService.isSafe(securityStyle)
				|| SafeService.isNormal(securityStyle)) {
			i = computeStyleFlags();
		} else if (SafeService.isWarning(securityStyle)) {
			i = 3;
		} else {
			i = 2;
		}
		return i;
	}

	private void updateBackground(int i, int j) {
		bgPainter.invalidate();
	}

    /**
     * Prefers the engine's bundled large bitmap and otherwise loads its icon URL. Nothing changes
     * when the name matches no engine or the logo view is missing.
     */
    private void loadSearchEngineIcon(String engineName) {
		SearchEngine engine = SearchItemRepository.getSearchEngine(getContext(), engineName);
		if (searchLogo != null && engine != null) {
			if (engine.getLargeIcon() != null) {
				searchLogo.setImageBitmap(engine.getLargeIcon());
			} else {
				searchLogo.setImageURL(engine.getIconUrl());
			}
		}
	}

	/**
	 * Runs from onFinishInflate after the children exist. The animator always runs from 0 to 1
	 * with an accelerate-decelerate curve, so each updater maps that fraction onto its own from/to
	 * pairs.
	 */
	private void initViews() {
		Resources res = getResources();
		searchText = res.getString(R.string.urlsuggestion_search);
		goText = res.getString(R.string.search_address_bar_go);
        cancelText = res.getString(R.string.search_address_bar_cancel);

        animState = new AnimationState();
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

		bgPainter = (BgPainter) findViewById(R.id.bg_painter);
		bgPainter.setPainterDrawable(R.drawable.address_bar_search_bg);
		searchIconLayout = (LinearLayout) findViewById(R.id.search_icon);
		titleBarIcon = (ImageView) findViewById(R.id.title_bar_icon);
		searchLogo = (AsyncImageView) findViewById(R.id.address_bar_search_logo);
		searchIconLayout.setOnClickListener(this);

		voiceButton = (ImageButton) findViewById(R.id.search_voice);
		// Voice support is checked here once for initial visibility and reporting. Later
		// visibility changes check it again.
		if (VoiceSearchSupport.isSupported(mContext)) {
			voiceButton.setVisibility(View.VISIBLE);
			UserBehaviorLogManager.reportWithLabel("106", "0", "1");
		} else {
			voiceButton.setVisibility(View.GONE);
			UserBehaviorLogManager.reportWithLabel("106", "0", "0");
		}
		voiceButton.setOnClickListener(this);

        // Shows the logo of the engine saved in preferences.
        String searchEngineName = PrefSettingsModel.getInstance().getSearchEngineName();
        loadSearchEngineIcon(searchEngineName);

		favIcon = (ImageView) findViewById(R.id.fav_icon);

		confirmButton = (TextView) findViewById(R.id.address_confirm_button);
		confirmButton.getPaint().setFakeBoldText(true);
		// Uses the pressed colour on touch down and the normal colour on touch up, choosing cancel
		// or search colours from the label. Returning false lets the click still reach onClick.
		confirmButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (confirmButton.getText().toString().equalsIgnoreCase(cancelText)) {
						confirmButton.setTextColor(getResources().getColor(R.color.address_bar_cancel_pressed));
					} else {
						confirmButton.setTextColor(getResources().getColor(R.color.address_bar_search_pressed));
					}
					hideKeyboard();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (confirmButton.getText().toString().equalsIgnoreCase(cancelText)) {
						confirmButton.setTextColor(getResources().getColor(R.color.address_bar_cancel_normal));
					} else {
						confirmButton.setTextColor(getResources().getColor(R.color.address_bar_search_normal));
					}
				}

				return false;
			}
		});
		confirmButton.setOnClickListener(this);

		editText = (AddressInputEditText) findViewById(R.id.address_bar_edit_text);

		textBackground = (TextView) findViewById(R.id.address_bar_text_backgroud);

		// Each edit calls updateButtons, so the clear, voice and confirm buttons follow the text.
		editText.addTextChangedListener(new AddressTextWatcher());

		hintView = (TextView) findViewById(R.id.address_bar_hint);
		hintView.setOnClickListener(this);

		clearInput = (IconFontTextView) findViewById(R.id.address_clear_input);
		clearInput.setOnClickListener(this);

		backgroundView = findViewById(R.id.address_bar_background);

        setOnClickListener(this);

		inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		// Read before setSecurityBg so that the first style computed reflects night mode.
		nightMode = PrefSettingsModel.getInstance().isNightMode();

        setSecurityBg(securityStyle);
	}

	/**
	 * Hides the icon at full alpha and with the safe image, so a later setSecurityIcon or fade
	 * starts from a known look.
	 */
	private void resetSecurityIcon() {
		securityStyle = -1;
		if (favIcon != null) {
            favIcon.setAlpha(1f);
			favIcon.setVisibility(View.GONE);
			favIcon.setImageResource(R.drawable.ic_searchbar_safe_address);

			int style = computeStyleFlags();
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) favIcon.getLayoutParams();
			updateBackground(style, params.leftMargin);
		}
	}

	/**
	 * The background inset grows by the fav icon width only in day mode outside private browsing;
	 * otherwise it stays at the icon's left margin.
	 */
	private void showSafeIcon() {
		if (favIcon != null) {
			favIcon.setImageResource(R.drawable.ic_searchbar_safe_address);
			int style = computeStyleFlags();
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) favIcon.getLayoutParams();
			int left = params.leftMargin;
			if (!nightMode && !privateBrowsing) {
				left += getResources().getDimensionPixelSize(R.dimen.address_fav_icon_width);
			}

			updateBackground(style, left);
		}
	}

	private void showSafeSecureIcon() {
		if (favIcon != null) {
			favIcon.setImageResource(R.drawable.ic_searchbar_security_safe_address);
			int style = computeStyleFlags();
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) favIcon.getLayoutParams();
			int left = params.leftMargin;
			if (!nightMode && !privateBrowsing) {
				left += getResources().getDimensionPixelSize(R.dimen.address_fav_icon_width);
			}

			updateBackground(style, left);
		}
	}

	/**
	 * Always uses style 2, inset by the fav icon width plus its left margin, whatever the night or
	 * private mode.
	 */
	private void showUnsafeIcon() {
		if (favIcon != null) {
			favIcon.setImageResource(R.drawable.ic_searchbar_security_unsafe_address);

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) favIcon.getLayoutParams();
			int left = getResources().getDimensionPixelSize(R.dimen.address_fav_icon_width) + params.leftMargin;
			updateBackground(2, left);
		}
	}

	private void showWarningIcon() {
		if (favIcon != null) {
			favIcon.setImageResource(R.drawable.ic_searchbar_security_warning_address);

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) favIcon.getLayoutParams();
			int left = getResources().getDimensionPixelSize(R.dimen.address_fav_icon_width) + params.leftMargin;
			updateBackground(3, left);
		}
	}

	// Style flags: 256 for night mode, 1 for private browsing, otherwise 0
	private int computeStyleFlags() {
		int flags = 0;
		if (nightMode) {
			flags = 256;
		} else if (privateBrowsing) {
			flags = 1;
		}
		return flags;
	}

	/**
	 * With text present, the clear button is shown and the voice button hidden. The label becomes
	 * search in Search mode and go in Address mode and is left unchanged in other modes. With no
	 * text, a grey prompt is shown behind the field, the voice button returns where supported, and
	 * the label becomes cancel.
	 */
	private void updateButtons() {
		String text = editText.getText().toString();
		if (!TextUtils.isEmpty(text)) {
			textBackground.setText("");
			clearInput.setFocusable(false);
			clearInput.setVisibility(View.VISIBLE);
            editText.setTextColor(getResources().getColor(PopupAddressBarStyle.getResource(0, 7)));
            voiceButton.setVisibility(View.GONE);

			switch (currentMode) {

				case Search: {
					confirmButton.setText(searchText);
				}
					break;
				case Address: {
					confirmButton.setText(goText);
					confirmButton.setTextColor(getResources().getColor(R.color.address_bar_search_normal));
				}
					break;
			}
		} else {
			clearInput.setVisibility(View.GONE);
			if (TextUtils.isEmpty(text)) {
                String source = getResources().getString(R.string.inputorsearch);
                textBackground.setText(source);
                textBackground.setTextColor(getResources().getColor(R.color.address_bar_search_grey));
			}
            if(VoiceSearchSupport.isSupported(mContext)){
				voiceButton.setVisibility(View.VISIBLE);
			}
            confirmButton.setText(cancelText);
            confirmButton.setTextColor(getResources().getColor(R.color.address_bar_cancel_normal));
		}
	}

	/**
	 * Brings the clear, voice and confirm buttons in line with the current input again.
	 */
	public void refresh() {
		updateButtons();
	}

	/**
	 * Focuses the input and opens the keyboard 500 ms later on the UI thread. It is skipped if the
	 * input has not been found by then.
	 */
	public void focusInput() {
		postDelayed(new Runnable() {
            @Override
            public void run() {
                if (editText != null) {
					editText.requestFocus();
					editText.showKeyboard();
				}
            }
        }, 500);
	}

	@Override
	public void onLoadStateChanged(int nEvent) {

	}

	@Override
	public void onProgressChanged(int i) {

	}

	@Override
	public void onTabStateChanged(int nState) {

	}

	@Override
	public void onThumbnailChanged(Bitmap bitmap) {

	}

    /**
     * Cancelling first makes the running transition's end actions run before the new one starts.
     * With animation, only these pairs animate: Address to HomePage, WebPage to HomePage, HomePage
     * to Address, WebPage to Address, HomePage to WebPage and Address to WebPage. Any other pair
     * only changes visibility where listed.
     */
    public void setMode(MainController.PageState pageState, boolean b){
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
		switch (pageState) {
			case HomePage: {
                // Entering the home page always clears the security icon and shows the engine
                // selector, whether or not it animates.
                resetSecurityIcon();
                searchIconLayout.setVisibility(View.VISIBLE);
				if (b) {
					switch (currentMode) {
					case Address:
						animateToHomePage();
						break;
					case WebPage:
						animateFavIconOut();
						break;
					}
				} else {
					// Without animation, the input, clear and confirm buttons are hidden at once,
					// with no fade.
					editText.setVisibility(View.GONE);
					clearInput.setVisibility(View.GONE);
					if (VoiceSearchSupport.isSupported(mContext)) {
						voiceButton.setVisibility(View.VISIBLE);
					}
					confirmButton.setVisibility(View.GONE);
				}
			}
			break;
			case Address: {
				confirmButton.setVisibility(View.VISIBLE);
				if (b) {
					switch (currentMode) {
					case HomePage:
						animateToAddress();
						break;
					case WebPage:
						animateToSearch();
					}
				} else {
					confirmButton.setVisibility(View.VISIBLE);
				}
			}
			break;
			case WebPage: {
				if (b) {
					switch (currentMode) {
					case HomePage:
						animateFavIconIn();
						break;
					case Address:
						animateToWebPage();
						break;
					}
				} else {
					editText.setVisibility(View.GONE);
					clearInput.setVisibility(View.GONE);
					if (VoiceSearchSupport.isSupported(mContext)) {
						voiceButton.setVisibility(View.VISIBLE);
					}
					confirmButton.setVisibility(View.GONE);
				}
			}
			break;
		}
		// Set last, so an updateButtons call made inside a transition still sees the previous
		// mode.
		currentMode = pageState;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.address_clear_input:
				editText.setText("");
				clearInput.setVisibility(View.GONE);
				if (VoiceSearchSupport.isSupported(mContext)) {
						voiceButton.setVisibility(View.VISIBLE);
				}
				SearchPageStats.reportSearchPage(getContext(), 13);
				break;

			// Confirms only when there is input and the label is not cancel; otherwise it cancels.
			// Nothing happens without a listener.
			case R.id.address_confirm_button:
				if (addressBarClickListener != null) {
					String input = editText.getText().toString();
					String buttonLabel = confirmButton.getText().toString();
					if (!TextUtils.isEmpty(input) && !buttonLabel.equalsIgnoreCase(cancelText)) {
						addressBarClickListener.onConfirmClick();
					} else {
						addressBarClickListener.onCancelClick();
					}
				}
				break;
			// Opens the engine picker, whose choice arrives through engineChangeListener.
			case R.id.search_icon:
				SearchPageStats.reportSearchPage(getContext(), 21);
				boolean night = PrefSettingsModel.getInstance().isNightMode();
				ChoiceSearchEngineController.showSearchEngineDialog(mContext,
					night, 15, engineChangeListener);
				break;
			case R.id.search_voice:
				   BrowserActivity.getInstance().getMainController().showFeedbackPopup();
				   UserBehaviorLogManager.report("106", "1");
				break;
			}
	}

	@Override
	protected void onFinishInflate() {
		initViews();
	}

	/**
	 * Null URLs are ignored. An empty title keeps a stored loading marker, so a marker or null
	 * title shows the URL; any other title is shown as the title. For example, an https URL with
	 * the title "News" shows "News" and turns the lock flag on.
	 */
	@Override
	public void onUrlChanged(String url, String title) {
		if (url != null) {
			if (TextUtils.isEmpty(title) && this.title != null && this.title.equalsIgnoreCase("__title_bar_loading__")) {
				title = this.title;
			}

			if (url == null || title == null || title.equalsIgnoreCase("__title_bar_loading__")) {
				setTitle(title);
				setDisplayUrl(url);
			} else {
				setDisplayTitle(title);
			}

			setLockIconVisible(URLUtil.isHttpsUrl(url));
		}
	}

    public void setAddressBarClickListener(AddressBar.OnAddressBarClickListener listener) {
		addressBarClickListener = listener;
	}

	/**
	 * Stores the title through setTitle and always ends with the hint showing the stored title. It
	 * does nothing on the home page.
	 */
	public void setDisplayTitle(String title) {
		if (currentMode != MainController.PageState.HomePage) {
			setTitle(title);
			 String url = hintView.getText().toString();
	            url = UrlFormatter.formatUrl(url);
	            String t = this.title;
	            if ((url == null || url.length() == 0 || (t != null && !t.equalsIgnoreCase(url)))
	            		&& TextUtils.isEmpty(this.title)) {
				hintView.setText("");
			}

			hintView.setText(this.title);
		}
	}

	/**
	 * Shows the URL only off the home page and never the loading marker.
	 */
	public void setDisplayUrl(String url) {
		if (currentMode != MainController.PageState.HomePage && (url != null) && !url.equalsIgnoreCase("__title_bar_loading__")) {
			hintView.setText(url);
		}
	}

	public void setIsPrivateBrowsing(boolean privateBrowsing) {
		this.privateBrowsing = privateBrowsing;
	}

	/**
	 * In night mode, the inset starts from the fav icon's left margin, or the hint's X translation
	 * if the icon is missing. It adds the fav icon width unless the state is normal without a lock
	 * icon. Day mode uses the security background.
	 */
	public void setNightModeBg(boolean night) {
		nightMode = night;
		if (night) {
			int style = getAddressBarStyle();
			int left = (int) hintView.getTranslationX();
			if (favIcon != null) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) favIcon.getLayoutParams();
				left = params.leftMargin;
			}

			if (SafeService.isNormal(securityStyle)) {
				if (lockIconVisible) {
					left += getResources().getDimensionPixelSize(R.dimen.address_fav_icon_width);
				}
			} else {
				left += getResources().getDimensionPixelSize(R.dimen.address_fav_icon_width);
			}

			updateBackground(style, left);
		} else {
			setSecurityBg(securityStyle);
		}
	}

	public void setSearchEngineChangeListener(SmartInputPage.OnEngineSearchChangeListener listener) {
		engineSearchListener = listener;
	}

	/**
	 * Stores the state without changing the icon; setSecurityIcon does both.
	 */
	public void setSecurity(int i) {
		securityStyle = i;
	}

	private void setSecurityBg(int i) {
		updateBackground(getAddressBarStyle(), 0);
	}

	/**
	 * Checked in the order normal, safe, warning, then anything else as unsafe. A normal state
	 * without the lock icon goes to resetSecurityIcon, which hides the icon again and sets the
	 * state back to -1.
	 */
	public void setSecurityIcon(int i) {
		if (currentMode != MainController.PageState.HomePage) {
			securityStyle = i;
			if (favIcon != null) {
				favIcon.setVisibility(View.VISIBLE);
			}
			if (SafeService.isNormal(i)) {
				if (lockIconVisible) {
					showSafeIcon();
				} else {
					resetSecurityIcon();
				}
			} else if (SafeService.isSafe(i)){
				showSafeSecureIcon();
			} else if (SafeService.isWarning(i)){
				showWarningIcon();
			} else {
				showUnsafeIcon();
			}
		}
	}

	private void setLockIconVisible(boolean visible) {
		lockIconVisible = visible;
	}

	public void setTitle(String title) {
		if (currentMode != MainController.PageState.HomePage) {
			if (title == null) {
				Resources res = mContext.getResources();
				this.title = res.getText(R.string.title_bar_loading).toString();
			} else {
				this.title = title;
			}
		}
	}

	/**
	 * Null arguments are ignored. A second listener for the same state replaces the first.
	 */
	public void setTransitionListener(MainController.PageState pageState, Animator.AnimatorListener animatorlistener) {
		if (pageState != null && animatorlistener != null) {
			if (transitionListeners == null) {
				transitionListeners = new HashMap();
			}
			transitionListeners.put(pageState, animatorlistener);
		}
	}

	public void hideKeyboard() {
		if (inputMethodManager != null && editText != null) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	/**
	 * Each pair is interpolated as from + fraction × (to − from) by the attached updater.
	 */
	private class AnimationState {
        boolean reversed;
		float searchIconFrom;
		float searchIconTo;
		float confirmFrom;
		float confirmTo;
        float favIconFrom;
		float favIconTo;
		float bgOffsetFrom;
		float bgOffsetTo;
		float alphaFrom;
		float alphaTo;
	}

	private class AddressTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateButtons();
		}
	}

	/**
	 * Same interpolation as SearchAnimationUpdater, plus the search icon layout's visibility is
	 * switched at fraction 0.5 according to the reversed flag.
	 */
	private class SlideAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			float searchIconTrans = animState.searchIconTo - animState.searchIconFrom;
			float confirmTrans = animState.confirmTo - animState.confirmFrom;
			float bgTrans = animState.bgOffsetTo - animState.bgOffsetFrom;
			float alphaTrans = animState.alphaTo - animState.alphaFrom;

			// Example with confirm 56 to 0 and background 0 to −56 at fraction 0.25: c = 42 and b
			// = −14. The int cast truncates toward zero.
			float value = animation.getAnimatedFraction();
			float c = value * confirmTrans + animState.confirmFrom;
			int b = (int) (value * bgTrans + animState.bgOffsetFrom);
			float a = value * alphaTrans + animState.alphaFrom;

			// The search icon offset is computed per half of the animation but not applied
			if (animState.reversed) {
				if (value < 0.5f) {
					float s = searchIconTrans * value * 2 + animState.searchIconFrom;
				} else {
					searchIconLayout.setVisibility(View.GONE);
				}
			} else if (!(value < 0.5f)) {
				float s = searchIconTrans * (value - 0.5f) * 2 + animState.searchIconFrom;
				searchIconLayout.setVisibility(View.VISIBLE);
			}

			confirmButton.setTranslationX(c);
			bgPainter.setOffset(0, 0, b, 0);
			hintView.setAlpha(a);
			// The input and clear button use the complementary alpha, so they are fully shown
			// exactly when the hint is fully faded.
			editText.setAlpha(1 - a);
            clearInput.setAlpha(1 - a);
			invalidate();
		}
	}

	/**
	 * Moves the confirm button, background edge and alphas only. The search icon layout keeps its
	 * visibility.
	 */
	private class SearchAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			float confirmTrans = animState.confirmTo - animState.confirmFrom;
			float bgTrans = animState.bgOffsetTo - animState.bgOffsetFrom;
			float alphaTrans = animState.alphaTo - animState.alphaFrom;

			float value = animation.getAnimatedFraction();
			float c = value * confirmTrans + animState.confirmFrom;
			int b = (int) (value * bgTrans + animState.bgOffsetFrom);
			float a = value * alphaTrans + animState.alphaFrom;

			confirmButton.setTranslationX(c);
			bgPainter.setOffset(0, 0, b, 0);
			hintView.setAlpha(a);
			editText.setAlpha(1 - a);
            clearInput.setAlpha(1 - a);
			invalidate();
		}
	}

	/**
	 * Only the alpha pair is used, and it reaches the fav icon only while the lock icon is shown.
	 */
	private class IconAlphaUpdater implements ValueAnimator.AnimatorUpdateListener {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			float alphaTrans = animState.alphaTo - animState.alphaFrom;
			float value = animation.getAnimatedFraction();
			float a = value * alphaTrans + animState.alphaFrom;
			if (lockIconVisible) {
				favIcon.setAlpha(a);
			}
			invalidate();
		}
	}

	/**
	 * Looks up the registered listener when the animation ends, so a listener registered after the
	 * start is still called. Because cancel also ends the animation, a cancelled transition
	 * forwards as well.
	 */
	class TransitionAnimatorListener extends AnimatorListenerAdapter {
		private MainController.PageState mode;

		TransitionAnimatorListener(MainController.PageState pageState) {
			mode = pageState;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			Animator.AnimatorListener l = PopupAddressBar.this.getTransitionListener(mode);
			if (l != null) {
				l.onAnimationEnd(animation);
			}
		}
	}
}
