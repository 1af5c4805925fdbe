/*
 * Lets the user add a custom quick-access site. A tab strip sits over a FragmentLayout whose only
 * page added here is a RecommendFragmentView, and a sliding indicator under the tabs follows page
 * changes and scrolls. The title bar's customize area opens an edit dialog. Its input goes through
 * validateAndAdd and then addSiteToNavigator, which sends an intent to MainController.addQuickSite
 * and reports the outcome. mainController, appContext and navigatorCount are static, so they are
 * shared with the static addNavigatorEntry and across instances. setTitle must run before the
 * first layout pass, because onLayout reaches setIndicator, which writes to nameView.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.MainController;
import com.drarivik.browser.content.widget.url.UrlFormatter;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.home.data.HomeNavItem;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.stats.RecommendAddedStats;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.entity.UrlPatternHolder;
import com.drarivik.browser.view.impl.KTitle;

import java.util.List;
import java.util.regex.Pattern;

public class QuickSiteSelfDefineView extends ToolkitContentView implements
		View.OnClickListener, FragmentLayout.FragmentListener {
	/**
	 * Title-bar text view set in setTitle; setIndicator overwrites its text on every call.
	 */
	protected TextView nameView;
	/**
	 * Static so the static addNavigatorEntry can use it. Each entry point fetches it from
	 * BrowserActivity when it is still null.
	 */
	private static MainController mainController;
	private FrameLayout tabContainer;
	private LinearLayout tabTitlesLayout;
	private ImageView tabIndicator;
	private FragmentLayout fragmentLayout;
	/**
	 * Width of one tab in pixels: the tab strip width divided by the tab count.
	 */
	private int indicatorWidth;
	/**
	 * Shift that centres the indicator image inside the first tab; page n adds n times
	 * indicatorWidth.
	 */
	private int indicatorOffset;
	/**
	 * Set by the first onLayout. Before that, onPageAdded builds no tabs and refreshTabs adds the
	 * missing ones later.
	 */
	private boolean laidOut;
	private boolean paused;
	/**
	 * Static context used for toasts and colours; onDestroy clears it only if it still belongs to
	 * that instance.
	 */
	private static Context appContext;
	private RelativeLayout customizeUrlLayout;

	public static String editPosKey = "edit_pos";

	/**
	 * Starts at -1 and is loaded from the edit_pos intent extra. addNavigatorEntry pre-increments
	 * it for each entry. For example, an extra of 5 gives the next entry position 6.
	 */
	private static int navigatorCount = -1; // the real count -1,

	public QuickSiteSelfDefineView(Context context) {
		super(context);
	}

	public QuickSiteSelfDefineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuickSiteSelfDefineView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Stores the context statically, loads the edit position, registers as the fragment listener
	 * and adds the single recommend page. It then jumps to the page named by the tab_index extra,
	 * or page 0 when that extra is absent.
	 */
	@Override
	public void setUp() {
		appContext = this.getContext();
		if (BrowserActivity.getInstance() != null) {
			mainController = BrowserActivity.getInstance().getMainController();
		}
		navigatorCount = QuickSiteSelfDefineView.getEditPos(this.getContext());
		tabContainer = (FrameLayout) this.findViewById(R.id.tab_layout);
		tabTitlesLayout = (LinearLayout) this
				.findViewById(R.id.tab_titles_layout);
		tabIndicator = (ImageView) this.findViewById(R.id.tab_indicator);
		fragmentLayout = (FragmentLayout) this.findViewById(R.id.tab_content);
		fragmentLayout.setmFragmentListener(this);
		fragmentLayout.addView(new RecommendFragmentView(this.getContext()));
		tabContainer.setVisibility(View.VISIBLE);
		Activity act = (Activity) this.getContext();
		final int tabIndex = act.getIntent().getIntExtra("tab_index", 0);
		fragmentLayout.animateToPage(tabIndex);
	}

	/**
	 * The intent's edit position; a missing key yields -1.
	 */
	static int getEditPos(Context con) {
		return ((Activity) con).getIntent().getIntExtra(editPosKey, -1);
	}

	/**
	 * Reads the index tag that addTab stored on the tab view; a tab without it throws.
	 */
	View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View tab) {
			Integer pos = (Integer) tab
					.getTag(R.id.tab_layout_tab_index_position);
			if (pos == null) {
				throw new RuntimeException("no Set postion");
			}
			fragmentLayout.animateToPage(pos.intValue());
		}
	};

	/**
	 * The index must lie in [0, pageCount) or the method throws. Each tab is inflated with width 0
	 * and weight 1 so that all tabs share the strip equally. The tab is inserted at its own index,
	 * and the container is shown once there is more than one page.
	 */
	private void addTab(int charity) {
		if ((charity >= fragmentLayout.getPageCount()) || (charity < 0)) {
			throw new RuntimeException("no Count view");
		}

		if (fragmentLayout.getPageCount() > 1) {
			tabContainer.setVisibility(View.VISIBLE);
		}
		View fragment = fragmentLayout.getPage(charity);
		View page_item_layout = inflate(getContext(),
				R.layout.kui_tab_item_layout, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		page_item_layout.setLayoutParams(params);
		TextView tabTitle = (TextView) page_item_layout
				.findViewById(R.id.tab_text);
		setTabTitle(tabTitle, fragment);
		page_item_layout.setTag(R.id.tab_layout_tab_index_position,
				Integer.valueOf(charity));
		page_item_layout.setOnClickListener(this.tabClickListener);
		tabTitlesLayout.addView(page_item_layout, charity);
	}

	/**
	 * The page's title tag may be an Integer string-resource id or a String. A missing tag or any
	 * other type throws. On API 17 and below a layout pass is requested after the text changes.
	 */
	private void setTabTitle(TextView tabTitle, View fragment) {
		Object tag = fragment.getTag(R.id.tab_view_item_tag);
		if (tag == null) {
			throw new RuntimeException("no Count view");
		} else if (tag instanceof Integer) {
			int title = ((Integer) tag).intValue();
			tabTitle.setText(title);
			if (DeviceUtils.getSdkVersion() <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				tabTitle.requestLayout();
			}
		} else if (tag instanceof String) {
			String title = (String) tag;
			tabTitle.setText(title);
			if (DeviceUtils.getSdkVersion() <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				tabTitle.requestLayout();
			}
		} else {
			throw new RuntimeException("no Title");
		}
	}

	/**
	 * Static add that uses the shared navigatorCount rather than the stored item list. Values up
	 * to 29 pass and are pre-incremented: 29 is sent as position 30, after which the next call
	 * sees 30 and shows the full toast.
	 */
	static boolean addNavigatorEntry(int sources, String url, String title) {
		if (mainController == null) {
			mainController = BrowserActivity.getInstance().getMainController();
		}

		boolean sucFlag = false;
		if (navigatorCount > 29)
		{
			Toast.makeText(appContext, R.string.quicksite_full_url,
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(appContext, R.string.quicksite_navigator_added,
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.putExtra("sources", sources);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			intent.putExtra(editPosKey, ++navigatorCount);

			mainController.addQuickSite(intent);
			sucFlag = true;
		}
		return sucFlag;
	}

	/**
	 * Checks the title field first and the URL field second, and shows at most one error tip per
	 * call. Title errors use index 0 of the arrays and URL errors use index 1. Each error sets the
	 * matching divider to the error colour and shakes it. The title is trimmed; the URL is trimmed
	 * only inside the pattern checks. Returns true once it reaches addSiteToNavigator.
	 */
	private boolean validateAndAdd(int source, EditText[] editTexts,
			TextView[] tipViews, View[] dividers) {
		boolean success = false;
		String titleInput = editTexts[0].getText().toString();
		titleInput = titleInput.trim(); // remove space
		String urlInput = editTexts[1].getText().toString();
		Animation anim = AnimationUtils.loadAnimation(appContext, R.anim.shake);
		// Since titleInput was already trimmed, this catches empty and whitespace-only titles.
		if (TextUtils.isEmpty(titleInput)
				|| TextUtils.getTrimmedLength(titleInput) == 0) {
			tipViews[0].setVisibility(View.VISIBLE);
			tipViews[0].setText(this.getResources().getText(
					R.string.quicksite_add_title_empty));
			dividers[0].setBackgroundColor(ContextCompat.getColor(appContext,
					R.color.divider_color_error));
			dividers[0].startAnimation(anim);
		} else if (Pattern.compile("^_.*").matcher(titleInput).matches()) {
			// If the title starts with '_', tip user for invalid title.
			tipViews[0].setText(this.getResources().getText(
					R.string.quicksite_invalid_title));
			tipViews[0].setVisibility(View.VISIBLE);
			dividers[0].setBackgroundColor(ContextCompat.getColor(appContext,
					R.color.divider_color_error));
			dividers[0].startAnimation(anim);
		}else if(BrowserEngine.getInstance()!=null
				&&BrowserEngine.getInstance().containsRecommendItem(titleInput)){
			tipViews[0].setText(this.getResources().getText(
					R.string.quicksite_repeated_title));
			tipViews[0].setVisibility(View.VISIBLE);
			dividers[0].setBackgroundColor(ContextCompat.getColor(appContext,
					R.color.divider_color_error));
			dividers[0].startAnimation(anim);
		} else {
			if (TextUtils.isEmpty(urlInput)) {
				tipViews[1].setVisibility(View.VISIBLE);
				tipViews[1].setText(this.getResources().getText(
						R.string.quicksite_add_url_empty));
				dividers[1].setBackgroundColor(ContextCompat.getColor(appContext,
						R.color.divider_color_error));
				dividers[1].startAnimation(anim);
			} else if (!isValidUrl(urlInput)) {
				tipViews[1].setText(this.getResources().getText(
						R.string.quicksite_invalid_url));
				tipViews[1].setVisibility(View.VISIBLE);
				dividers[1].setBackgroundColor(ContextCompat.getColor(appContext,
						R.color.divider_color_error));
				dividers[1].startAnimation(anim);
			} else {
				// Only inputs matching WEB_URL are normalised by UrlFormatter. Inputs accepted
				// only by a scheme prefix or UrlPatternHolder are stored as typed.
				if (Patterns.WEB_URL.matcher(urlInput.toLowerCase().trim())
						.matches()) {
					urlInput = UrlFormatter.formatUrl(urlInput);
				}
				// The duplicate check runs on the formatted URL, so it compares against home items
				// in that form.
				if(BrowserEngine.getInstance()!=null
						&&BrowserEngine.getInstance().containsHomeItem(urlInput)){
					tipViews[1].setText(this.getResources().getText(
							R.string.quicksite_repeated_url));
					tipViews[1].setVisibility(View.VISIBLE);
					dividers[1].setBackgroundColor(ContextCompat.getColor(appContext,
							R.color.divider_color_error));
					dividers[1].startAnimation(anim);
				}else{
				addSiteToNavigator(source, urlInput, titleInput);
				success = true;
				}
			}
		}
		return success;
	}

	/**
	 * Accepts a URL that, ignoring case, begins with one of six scheme prefixes, or that matches
	 * WEB_URL or the UrlPatternHolder pattern. The prefix checks do not trim, so an input with a
	 * leading space passes only through the two pattern matches.
	 */
	private boolean isValidUrl(String url) {
		if (url.toLowerCase().startsWith("file://")
				|| url.toLowerCase().startsWith("ftp://")
				|| url.toLowerCase().startsWith("market://")
				|| url.toLowerCase().startsWith("about:")
				|| url.toLowerCase().startsWith("wtai://")
				|| url.toLowerCase().startsWith("data://")
				|| Patterns.WEB_URL.matcher(url.toLowerCase().trim()).matches()
				|| UrlPatternHolder.urlPattern.matcher(url.toLowerCase().trim())
						.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only pages implementing FragmentStatus are told. This class sends 1 on resume or entering a
	 * page, 2 while scrolling, 3 on leaving a page and 4 on pause.
	 */
	private void notifyTabStatus(int page, int status) {
		View fragment = fragmentLayout.getPage(page);
		if (fragment instanceof FragmentStatus) {
			((FragmentStatus) fragment).onStatusChanged(status);
		}
	}

	/**
	 * Appends tabs for any pages not yet in the strip and recomputes the metrics only when the
	 * counts differ, then places the indicator. While not paused it calls onResume, so each layout
	 * pass sends status 1 to the current page again.
	 */
	private void refreshTabs() {
		int count = fragmentLayout.getPageCount();
		if (tabTitlesLayout.getChildCount() != count) {
			for (int i = tabTitlesLayout.getChildCount(); i < count; i++) {
				addTab(i);
			}
			updateIndicatorMetrics();
		}
		setIndicator(fragmentLayout.getCurrentIndex());
		if (!paused) {
			onResume();
		}
	}

	/**
	 * Example: a 720-pixel strip with 2 tabs gives a width of 360. A 100-pixel indicator then gets
	 * an offset of 180 - 50 = 130, and page 1 sits at 490.
	 */
	private void updateIndicatorMetrics() {
		indicatorWidth = tabTitlesLayout.getWidth()
				/ tabTitlesLayout.getChildCount();
		indicatorOffset = indicatorWidth / 2 - (tabIndicator.getWidth() / 2);
	}

	private void setIndicator(int page) {
		tabIndicator.setTranslationX(indicatorOffset + indicatorWidth * page);
		nameView.setText(getResources().getText(
				R.string.quicksite_selfdefine_url));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		laidOut = true;
		refreshTabs();
	}

	@Override
	public void onPageChanged(int from, int to) {
		setIndicator(to);
		notifyTabStatus(from, 3);
		notifyTabStatus(to, 1);
	}

	/**
	 * Interpolates between two tab positions. For example, scrolling from page 0 to page 1 at 0.5
	 * places the indicator at offset + 0.5 × width.
	 */
	@Override
	public void onPageScrolled(int from, int to, float percent) {
		float x = indicatorOffset + indicatorWidth
				* (from + (to - from) * percent);
		tabIndicator.setTranslationX(x);
		notifyTabStatus(from, 2);
		notifyTabStatus(to, 2);
	}

	/**
	 * Builds a tab only after the first layout, treating the new page as the last index. Pages
	 * added earlier are picked up by refreshTabs during onLayout.
	 */
	@Override
	public void onPageAdded(View fragment) {
		if (laidOut) {
			addTab(fragmentLayout.getPageCount() - 1);
			updateIndicatorMetrics();
			setIndicator(fragmentLayout.getCurrentIndex());
		}
	}

	/**
	 * Counts the stored quick-access items, treating a null list as 0. With 31 or more it shows
	 * the full toast and reports result 4. Otherwise the item goes to the controller at position
	 * count and result 3 is reported. For example, 30 stored items are allowed at position 30.
	 */
	public boolean addSiteToNavigator(int sources, String url, String title) {
		if (appContext == null) {
			appContext = this.getContext();
		}
		if (mainController == null) {
			mainController = BrowserActivity.getInstance().getMainController();
		}

		boolean sucFlag = false;
		int count = 0;
		List<HomeNavItem> urls = DataManager.getInstance()
				.getQuickAccessProvider().getItems(false);
		if (urls != null) {
			count = urls.size();
		}
		if (count >= 31)
		{
			Toast.makeText(appContext, R.string.quicksite_full_url,
					Toast.LENGTH_LONG).show();
			// The reported URL is cut to its first 50 characters; a null URL is passed through
			// unchanged.
			RecommendAddedStats.reportRecommendResult(sources,
					(url != null && url.length() > 50) ? url.substring(0, 50)
							: url,
							(byte) 4);
		} else {
			Toast.makeText(appContext,
					this.getResources().getString(R.string.quicksite_navigator_added),
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.putExtra("sources", sources);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			intent.putExtra(editPosKey, count);

			mainController.addQuickSite(intent);
			RecommendAddedStats.reportRecommendResult(sources,
					(url != null && url.length() > 50) ? url.substring(0, 50)
							: url,
							(byte) 3);
			sucFlag = true;
		}
		return sucFlag;
	}

	@Override
	public void onPause() {
		paused = true;
		notifyTabStatus(fragmentLayout.getCurrentIndex(), 4);
	}

	/**
	 * Re-reads navigatorCount from the intent before showing edit dialog type 10 with Add at index
	 * 0. The confirm listener dismisses the dialog only when validation succeeds, so failed input
	 * stays on screen with its tips.
	 */
	public void showAddSiteDialog(int sources, String defaultUrl,
			String defaultTitle) {
		if (appContext == null) {
			appContext = this.getContext();
		}
		if (mainController == null) {
			mainController = BrowserActivity.getInstance().getMainController();
		}
		navigatorCount = getEditPos(appContext);
		final String[] strings = {
				this.getContext().getString(R.string.s_dialog_add),
				this.getContext().getString(R.string.cancel) };
		final SmartDialog dialog = new SmartDialog(this.getContext());
		dialog.setPresetName(defaultTitle);
		dialog.setPresetUrl(defaultUrl);
		dialog.showDialogByType(10, null, null,
				strings);
		dialog.setConfirmEditDialogListener(new SmartDialog.ConfirmEditDialogListener() {
			@Override
			public void onConfirm(int which, EditText[] editTexts,
					TextView[] tipViews, View[] dividers) {
				if (which == 0) {
					if (validateAndAdd(sources, editTexts, tipViews, dividers)) {
						dialog.dismissSafely();
					}
				}
			}
		});

		dialog.showWithDelay();
		// The soft-input mode is set after showWithDelay, on the dialog's window.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Reuses onPause to send status 4, then resets the shared count to -1 and asks the controller
	 * to refresh the home view. The static context is cleared only if it came from this instance,
	 * leaving another instance's context in place.
	 */
	@Override
	public void onDestroy() {
		onPause();
		navigatorCount = -1;
		if (mainController != null) {
			mainController.refreshHomeView();
		}
		if (appContext == this.getContext()) {
			appContext = null;
		}
	}

	@Override
	public void onResume() {
		paused = false;
		notifyTabStatus(fragmentLayout.getCurrentIndex(), 1);
	}

	/**
	 * Uses the same limit as addNavigatorEntry: a navigatorCount above 29 shows the full toast,
	 * otherwise the dialog opens with source 3 and empty presets.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_view_customize_layout:
			if (navigatorCount > 29)
			{
				Toast.makeText(appContext, R.string.quicksite_full_url,
						Toast.LENGTH_LONG).show();
			} else {
				showAddSiteDialog(3, "", "");// show to add the website manually
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Takes the title text and the customize area from the activity's title bar, shows that area
	 * and routes its clicks to onClick.
	 */
	@Override
	public void setTitle(Activity act) {
		nameView = (TextView) act.findViewById(R.id.k_title_text);
		customizeUrlLayout = ((KTitle) ((Activity) this.getContext()).findViewById(R.id.k_title)).getCustomizeUrlLayout();
		customizeUrlLayout.setVisibility(View.VISIBLE);
		customizeUrlLayout.setOnClickListener(this);
	}
}
