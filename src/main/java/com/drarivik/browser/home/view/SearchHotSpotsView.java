/*
 * A home-page card that shows trending search words from the local hot-word store and opens a
 * search tab when one is tapped, using a grid or a flow view chosen by cloud config.
 * onFinishInflate wires both views and the notification-search guide, then calls updateUI to load
 * the words. HomePageShow later reloads the words, sets visibility and, when the home page appears
 * with trending enabled, schedules a fetch through HotWordsManager, passing this view. Night mode
 * arrives through NotificationService channel one and is re-applied by setNightModeBg. A
 * ModuleVisibleTimeChecker, fed by scroll, size and parent-visibility events, calls back
 * OnVisibleTimeChange to log the words on screen.
 */
package com.drarivik.browser.home.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.DeviceID;
import com.armorfly.premium.R;
import com.drarivik.browser.CloudConfig;
import com.drarivik.browser.MainController;
import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.data_manage.provider.trending_searches.RequestListener;
import com.drarivik.browser.data_manage.provider.trending_searches.SearchHotWordGridView;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWord;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWordDatabase;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWordsManager;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.UIUtil;
import com.drarivik.browser.utils.NetworkUtils;
import com.drarivik.browser.view.InterceptLinearLayout;
import com.drarivik.browser.notification.NotificationHelper;
import com.drarivik.browser.entity.UrlEntity;

import java.util.HashMap;
import java.util.List;

public class SearchHotSpotsView extends InterceptLinearLayout implements View.OnClickListener, RequestListener,
    IParentScrolled, ModuleVisibleTimeChecker.IVisibleTimeChange, NotificationService.Listener {

  private View mDivider;
  private TextView mTitle;
  /**
   * Divider outside this view, supplied through setDivider; it is hidden together with this view
   * when the user confirms dismissing trending searches.
   */
  private View mOutDivider; 

  private SearchHotWordGridView mHotWordGridView;
  private TrendingView mHotWordFlowView;
  private LinearLayout mLayoutHotSpotsTitle;
  private ImageView mImgTitleRight;

  private ObjectAnimator mRotateAnimation;

  /**
   * Set from prefs at inflate and replaced by the Boolean payload of each channel-one
   * notification.
   */
  private Boolean mIsNightMode;

  private RelativeLayout mNotificationSearchGuideView;
  private TextView mNotificationSearchEnableView;

  public SearchHotSpotsView(Context context, AttributeSet attr) {
    super(context, attr);
  }

  /**
   * Last value passed to HomePageShow; OnParentScrollChanged forwards scrolls to the checker only
   * while this is true and the view is visible.
   */
  private boolean mHomeShow = false;
  private ModuleVisibleTimeChecker mVisibleTimeChecker;

  public void setDivider(View divider) {
    mOutDivider = divider;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Registered at inflate; onAttachedToWindow registers again and onDetachedFromWindow removes
    // the listener.
    NotificationService.getInstance().addListener(NotificationService.CHANNEL_ONE, this);
    // This view is both the observed view and the callback target. The checker must exist before
    // onSizeChanged or HomePageShow run, because both call into it.
    mVisibleTimeChecker = new ModuleVisibleTimeChecker(this, this);

    mIsNightMode = PrefSettingsModel.getInstance().isNightMode();
    mDivider = findViewById(R.id.divider);
    mTitle = (TextView) this.findViewById(R.id.title_text);
    text.style.font.util.TextStyler.applyStyle(mContext, mTitle);
    mTitle.setText(this.getResources().getString(R.string.trending_searches));
    mLayoutHotSpotsTitle = (LinearLayout) findViewById(R.id.home_title);
    mImgTitleRight = (ImageView) this.findViewById(R.id.title_right_img);
    mImgTitleRight.setImageResource(R.drawable.address_bar_close_btn);
    mImgTitleRight.setPadding(0, 0, 0, 0);
    mImgTitleRight.setOnClickListener(this);

    mHotWordGridView = (SearchHotWordGridView) findViewById(R.id.hotword_gridview);
    GridViewClickListener listener = new GridViewClickListener();
    mHotWordGridView.setGridViewClickListener(listener);
    mHotWordGridView.setFocusableInTouchMode(false);

    mHotWordFlowView = (TrendingView) findViewById(R.id.hotword_flowlayout);
    mHotWordFlowView.setOnItemClickListener(new TrendingView.OnItemClickListener() {
      @Override
      public void onClick(TextView tv) {
        // Flow items carry their HotWord in the tag, just as grid items do.
        processClick(tv, (HotWord) tv.getTag());
      }
    });

    // Only one of the two views stays visible, but updateUI and HomePageShow still feed data to
    // both.
    if (useFlowLayout()) {
      mHotWordGridView.setVisibility(GONE);
    } else {
      mHotWordFlowView.setVisibility(GONE);
    }

    setNightModeBg(mIsNightMode);

    mNotificationSearchEnableView = (TextView) findViewById(R.id.notification_search_enable);
    mNotificationSearchGuideView = (RelativeLayout) findViewById(R.id.notification_search_guide);
    // The guide stays until the dismissed flag is set in prefs. Tapping enable turns on
    // notification search, clears the current notification, hides the guide and reports a stats
    // event.
    if (!PrefSettingsModel.getInstance().isNotificationSearchGuideDismissed()) {
      mNotificationSearchGuideView.setVisibility(VISIBLE);
      mNotificationSearchEnableView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          PrefSettingsModel.getInstance().saveNotificationSearch(true);
          NotificationHelper.clearNotification();
          mNotificationSearchGuideView.setVisibility(GONE);

          //埋点统计
          HashMap<String, String> map = new HashMap<String, String>();
          map.put("action", "3");
          map.put("engine", "0");
          StatsReporter.reportEvent("cmbrowser_browsing_search", map);
        }
      });
    } else {
      mNotificationSearchGuideView.setVisibility(GONE);
    }
    initImageButton();

    // Runs last, because updateUI feeds data into the word views found above.
    updateUI();
  }

  /**
   * A non-empty link is used as is. Otherwise type 2 words use the dedicated search item from
   * prefs, and other words use the default engine, which gets two fixed extra parameters when its
   * name matches that literal, ignoring case. Example: a word with no link and type 0 gets the
   * default engine's buildSearchUrl of its title.
   */
  private String getHotWordUrlByHotWord(HotWord word) {
    String url;
    if (TextUtils.isEmpty(word.getLink())) {
      if (word.getType() == 2) {
        //yahoo
        url = PrefSettingsModel.getInstance().getYahooSearchItem().buildSearchUrl(word.getTitle());

      } else {
        SearchEngine defaultEngine = PrefSettingsModel.getInstance().getDefaultSearchItem();
        if (defaultEngine.getName().equalsIgnoreCase("yahoo")) {
          url = defaultEngine.buildUrl("cheetah_001", "cheetah_004", word.getTitle());
        } else {
          url = defaultEngine.buildSearchUrl(word.getTitle());
        }

      }
    } else {
      url = word.getLink();
    }

    return url;
  }

  /**
   * Builds a 600 ms full-turn rotation of the close icon. On one device, matched by manufacturer
   * and Build.HARDWARE, a listener sets the icon's layer type back to none when the animation ends
   * or is cancelled.
   */
  private void initImageButton() {
    mRotateAnimation =
        ObjectAnimator.ofFloat(mImgTitleRight, "rotation", 0f, 360f).setDuration(600);
    if (isManufacturerEqualTo("meizu") && Build.HARDWARE.equalsIgnoreCase("mx3")) {
      mRotateAnimation.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          mImgTitleRight.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {
          mImgTitleRight.setLayerType(View.LAYER_TYPE_NONE, null);
        }
      });
    }
  }

  /**
   * Case-insensitive match of fac against DeviceID.DevicecID(). Returns false when either string
   * is null or empty, so a blank id never matches.
   */
  public static boolean isManufacturerEqualTo(String fac) {
    if (TextUtils.isEmpty(fac) || TextUtils.isEmpty(DeviceID.DevicecID())) {
      return false;
    }
    return DeviceID.DevicecID().equalsIgnoreCase(fac);
  }

  private boolean isTrendingSearchEnabled() {
    return PrefSettingsModel.getInstance().isShowHomeTrendingSearch();
  }

  /**
   * Swaps colors on the divider, the title bar, both word views and the title text, and swaps the
   * close icon. Both branches end in startFlipAnimations, so each night-mode notification calls it
   * again.
   */
  private void setNightModeBg(boolean night) {
    if (night) {
      mDivider.setBackgroundResource(R.color.list_divider_color_dark);
      mLayoutHotSpotsTitle.setBackgroundColor(getResources().getColor(R.color.home_bg_color));
      mHotWordGridView.setBackgroundColor(getResources().getColor(R.color.home_bg_color));
      mHotWordFlowView.setBackgroundColor(getResources().getColor(R.color.home_bg_color));
      mTitle.setTextColor(getResources().getColor(R.color.most_visite_text_color));
      mImgTitleRight.setImageResource(R.drawable.address_bar_close_btn_dark);
    } else {
      mImgTitleRight.setImageResource(R.drawable.address_bar_close_btn);
      mDivider.setBackgroundResource(R.color.home_views_div_color);
      mLayoutHotSpotsTitle.setBackgroundColor(getResources().getColor(R.color.white));
      mHotWordGridView.setBackgroundColor(getResources().getColor(R.color.white));
      mHotWordFlowView.setBackgroundColor(getResources().getColor(R.color.white));
      mTitle.setTextColor(getResources().getColor(R.color.homepage_section_title_text_color));
    }
    mHotWordGridView.startFlipAnimations();
  }

  /**
   * Each grid item's tag is expected to hold its HotWord, which is handed to processClick.
   */
  public class GridViewClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      processClick(view, (HotWord) view.getTag());
    }
  }

  /**
   * Reports result code 8 and updates the stored title record. It refreshes the grid when the grid
   * is the active layout, then opens the word's URL in a new tab through the main controller. An
   * empty URL or a null controller leaves no tab opened.
   */
  private void processClick(View view, HotWord hotWord) {
    HotWordsManager.reportResult(8, 0);
    HotWordDatabase.updateTitle(hotWord.getTitle());
    if (hotWord != null && !useFlowLayout()) {
      mHotWordGridView.refresh();
    }

    String url = getHotWordUrlByHotWord(hotWord);
    if (!TextUtils.isEmpty(url)) {
      MainController controller = BrowserActivity.getInstance().getMainController();
      if (controller != null) {
        controller.dismissSmartInput();
        controller.openTabWithEntry(new UrlEntity(url), 4, 7);
      }
    }
  }

  /**
   * Shows the card only when at least 8 words are stored and trending is enabled in prefs.
   * Otherwise it hides the card and reports code 4, with reason 2 when trending is on and 1 when
   * it is off. Example: 7 stored words with trending on gives GONE and reportResult(4, 2); a null
   * list counts as too few.
   */
  private void updateUI() {
    List<HotWord> hotWords = HotWordDatabase.queryAll();
    boolean bTrending = isTrendingSearchEnabled();
    if (hotWords != null && hotWords.size() >= 8 && bTrending) {
      mHotWordGridView.setData(hotWords, null);
      mHotWordFlowView.setData(hotWords);
      setVisibility(VISIBLE);
      HotWordsManager.reportResult(3, 0);
    } else {
      setVisibility(GONE);
      HotWordsManager.reportResult(4, bTrending ? 2 : 1);
    }
  }

  /**
   * Only the close icon is handled; it asks whether to dismiss this whole card.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.title_right_img:
        showDismissTrendingSearchDialog(this);
        break;
    }
  }

  /**
   * Confirm is button 0: it turns the trending pref off, hides the passed view and the outer
   * divider, and logs value1 1. The dismiss listener logs value1 0 only while the view is still
   * shown, so a confirmed close is not also logged as a cancel.
   */
  private void showDismissTrendingSearchDialog(final View v) {
    final String content = getResources().getString(R.string.dismiss_trending_search);
    final String confirmTxt = getResources().getString(R.string.s_dialog_ok);
    final String cancelTxt = getResources().getString(R.string.s_dialog_cancel);

    SmartDialog dlg = new SmartDialog(SearchHotSpotsView.this.getContext());
    dlg.showDialogByType(1, content, null, new String[] { confirmTxt,
        cancelTxt });
    dlg.setCloseListener(new SmartDialog.KSmartDialogListener() {
      @Override
      public void onDialogClosed(int whichButton, boolean[] cbStates) {
        if (whichButton == 0) {
          PrefSettingsModel.getInstance().saveShowSearchCategoryFlowTrendingSearch(false);

          v.setVisibility(GONE);
          if (mOutDivider != null) {
            mOutDivider.setVisibility(View.GONE);
          }
          HashMap<String, String> map = new HashMap<String, String>();
          map.put("value", "3");
          map.put("value1", "1");
          UserBehaviorLogManager.reportWithParams("homepage", "search_Trending_click", map);
        }
      }
    });
    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
      /**
       * on dismiss 时要注意，当有 关闭窗口的 逻辑，不要 做上报
       *
       * @param dialog
       */
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (v.getVisibility() != GONE) {
          HashMap<String, String> map = new HashMap<String, String>();
          map.put("value", "3");
          map.put("value1", "0");
          UserBehaviorLogManager.reportWithParams("homepage", "search_Trending_click", map);
        }
      }
    });
    dlg.showWithDelay();
  }

  /**
   * Takes the home page's visibility. When at least 8 words are stored it loads them and logs a
   * refresh even if trending is off, but the card is shown only when trending is on as well. With
   * the page shown and trending on, a word fetch is posted 2500 ms later on the UI handler.
   */
  public void HomePageShow(boolean show) {
    mHomeShow = show;
    boolean bTrending = isTrendingSearchEnabled();
    List<HotWord> hotWords = HotWordDatabase.queryAll();
    boolean bDbExist = hotWords != null && hotWords.size() >= 8;
    if (bDbExist) {
      mHotWordGridView.setData(hotWords, null);
      mHotWordFlowView.setData(hotWords);
      reportTrendingRefresh();
    }

    this.setVisibility((bTrending && bDbExist) ? VISIBLE : GONE);
    mVisibleTimeChecker.OnParentVisibleChange(show);
    if (show && bTrending) {
      UIUtil.getHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
          HotWordsManager.getInstance(SearchHotSpotsView.this).updateData();
        }
      }, 2500);
    }
  }

  @Override
  public void OnParentScrollChanged() {
    if (mHomeShow && getVisibility() == VISIBLE) {
      mVisibleTimeChecker.OnScrollChange();
    }
  }

  /**
   * Type 1 logs the words currently on screen. getShuffleList gives indexes into the stored list,
   * and each index below the list size adds that word's title, comma-separated. Example: indexes
   * [2, 9] with 8 stored words log only the title at index 2.
   */
  @Override
  public void OnVisibleTimeChange(View vi, int type) {
    if (type == 1) {
      List<HotWord> hotWords = HotWordDatabase.queryAll();
      //最近热搜 展示次数 滑动统计
      List<Integer> showItemList = mHotWordGridView.getShuffleList();
      StringBuffer strBuf = new StringBuffer();
      for (int i = 0; ((showItemList != null) && i < showItemList.size()); i++) {
        if (showItemList.get(i) < hotWords.size()) {
          if (strBuf.length() == 0) {
            strBuf.append(hotWords.get(showItemList.get(i)).getTitle());
          } else {
            strBuf.append(", ").append(hotWords.get(showItemList.get(i)).getTitle());
          }
        }
      }

      HashMap<String, String> map = new HashMap<String, String>();
      map.put("value", "1");
      map.put("value1", strBuf.toString());

      UserBehaviorLogManager.reportWithParams("homepage", "search_Trending_click", map);
    }
  }

  @Override
  public void onUpdate() {

  }

  /**
   * Builds the same title join as OnVisibleTimeChange, but logs value 2 to mark a data refresh
   * instead of a visible-time event.
   */
  private void reportTrendingRefresh() {
    List<HotWord> hotWords = HotWordDatabase.queryAll();
    //最近热搜 展示次数 滑动统计
    List<Integer> showItemList = mHotWordGridView.getShuffleList();
    StringBuffer strBuf = new StringBuffer();
    for (int i = 0; ((showItemList != null) && i < showItemList.size()); i++) {
      if (showItemList.get(i) < hotWords.size()) {
        if (strBuf.length() == 0) {
          strBuf.append(hotWords.get(showItemList.get(i)).getTitle());
        } else {
          strBuf.append(", ").append(hotWords.get(showItemList.get(i)).getTitle());
        }
      }
    }

    HashMap<String, String> map = new HashMap<String, String>();
    map.put("value", "2");
    map.put("value1", strBuf.toString());
    UserBehaviorLogManager.reportWithParams("homepage", "search_Trending_click", map);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    NotificationService.getInstance().addListener(NotificationService.CHANNEL_ONE, this);
  }

  // The search page that holds this view is built anew each time it opens; a removed view stops
  // listening.
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    NotificationService.getInstance().removeListener(NotificationService.CHANNEL_ONE, this);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Forwarded so the checker can re-evaluate visibility after a resize.
    mVisibleTimeChecker.OnSizeChanged();
  }

  /**
   * Encodes network state in value: 0 on Wi-Fi, 1 on another connection, 2 with no network. value1
   * carries the device id prefix.
   */
  private void uploadUserData(String id, HashMap<String, String> map) {
    int value = 2;
    if (NetworkUtils.isNetworkAvailable(mContext)) {
      boolean isWifi = NetworkUtils.isWifi(mContext);
      value = isWifi ? 0 : 1;
    }
    map.put("value", String.valueOf(value));
    map.put("value1", AppEnvUtils.getDeviceIdPrefix());
    UserBehaviorLogManager.reportWithParams("100", id, map);
  }

  /**
   * Read from cloud config on each call, so the result can differ between inflate and later
   * clicks.
   */
  private boolean useFlowLayout() {
    return CloudConfig.isTrendingInSearchStyle();
  }

  /**
   * Channel one carries the night-mode flag as a Boolean in arg1; other channels are ignored.
   */
  @Override
  public void notify(int channelID, Object arg1, Object arg2) {
    if (channelID == NotificationService.CHANNEL_ONE) {
      mIsNightMode = (Boolean) arg1;
      setNightModeBg(mIsNightMode);
    }
  }
}
