/*
 * Settings page of switches that turn home-page modules on or off: ads, weather, games, news,
 * most-visited and trending search. setUp finds the six boxes, registers this view as their
 * listener and then calls onResume, which copies the saved preferences into the boxes and hides
 * modules that are unavailable. Each toggle saves its own preference and reports the new state
 * under category "104", with a code per module and the label "1" or "0".
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.CloudConfig;
import com.drarivik.browser.home.view.news.NewsController;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.view.impl.KCheckBox;
import com.drarivik.browser.view.impl.KSwitchButton;

import java.util.HashMap;

/**
 * 首页模块设置界面
 */
public class HomeModuleManagerSettingView extends ToolkitContentView implements
      KSwitchButton.OnKCheckBoxOnCheckListener {

    private KCheckBox newsModuleBox;
    private KCheckBox adModuleBox;
    private KCheckBox weatherModuleBox;
	private KCheckBox gameAdBox;
	private KCheckBox mostVisitBox;
	private KCheckBox trendingSearchBox; 
	
	
    public HomeModuleManagerSettingView(Context context) {
        super(context);
    }

    public HomeModuleManagerSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeModuleManagerSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Dispatches on the view id. Each known box saves its setting and then reports it; any other
     * id is ignored.
     */
    @Override
	public void onCheckChanged(View v, boolean checked) {
        new HashMap<String, String>();
        switch (v.getId()) {
            case R.id.ad_module:
                PrefSettingsModel.getInstance().saveAdvSettingLocal(checked);
                UserBehaviorLogManager.reportWithLabel(
                        "104",
                        "7",
                        checked ? "1" : "0");
                break;
            case R.id.weather_module:
                PrefSettingsModel.getInstance().saveShowHomeWeather(checked);
                UserBehaviorLogManager.reportWithLabel(
                        "104",
                        "8",
                        checked ? "1" : "0");
                break;
            case R.id.gameadb_module:
                PrefSettingsModel.getInstance().saveShowHomeGame(checked);
                UserBehaviorLogManager.reportWithLabel(
                        "104",
                        "10",
                        checked ? "1" : "0");
                
                break;
            case R.id.news_module:
                PrefSettingsModel.getInstance().saveShowHomeNews(checked);
                UserBehaviorLogManager.reportWithLabel(
                        "104",
                        "11",
                        checked ? "1" : "0");
                break;
			case R.id.most_visit_module:
                PrefSettingsModel.getInstance().saveShowHomeMostVisit(checked);
                UserBehaviorLogManager.reportWithLabel(
                        "104",
                        "12",
                        checked ? "1" : "0");
                break;
			case R.id.trending_search:
				PrefSettingsModel.getInstance().saveShowHomeTrendingSearch(checked);
                UserBehaviorLogManager.reportWithLabel(
                        "104",
                        "9",
                        checked ? "1" : "0");
                
				break;
        }
    }

	/**
	 * Reads every stored value again on each resume, so changes made elsewhere appear when the
	 * page returns.
	 */
	@Override
	public void onResume() {
        adModuleBox.setChecked(PrefSettingsModel.getInstance().isAdvSettingLocal());
        weatherModuleBox.setChecked(PrefSettingsModel.getInstance().isShowHomeWeather());
		gameAdBox.setChecked(PrefSettingsModel.getInstance().isShowHomeGame());
        newsModuleBox.setChecked(PrefSettingsModel.getInstance().isShowHomeNews());
		mostVisitBox.setChecked(PrefSettingsModel.getInstance().isShowHomeMostVisit());
		trendingSearchBox.setChecked(PrefSettingsModel.getInstance().isShowHomeTrendingSearch());
		// Trending search is shown only while the cloud configuration enables homepage hot words.
		trendingSearchBox.setVisibility(CloudConfig.isHotwordsHomepageEnabled() ? View.VISIBLE : View.GONE);
        // The news switch is hidden when the news module is not available for this context.
        newsModuleBox.setVisibility(!NewsController.isModuleAvailable(mContext) ? View.GONE : View.VISIBLE);
	}
	
	@Override
    public void setTitle(Activity window) {
		window.setTitle(R.string.dummy_ae_324);
    }

    @Override
    public void setUp() {

		adModuleBox = (KCheckBox) findViewById(R.id.ad_module);
        weatherModuleBox = (KCheckBox) findViewById(R.id.weather_module);
		gameAdBox = (KCheckBox) findViewById(R.id.gameadb_module);
        newsModuleBox = (KCheckBox) findViewById(R.id.news_module);
		mostVisitBox = (KCheckBox) findViewById(R.id.most_visit_module);
		trendingSearchBox = (KCheckBox) findViewById(R.id.trending_search);
		
		// Listeners are attached before onResume sets the initial states.
		adModuleBox.setOnCheckListener(this);
        weatherModuleBox.setOnCheckListener(this);
        gameAdBox.setOnCheckListener(this);
		newsModuleBox.setOnCheckListener(this);
		mostVisitBox.setOnCheckListener(this);
		trendingSearchBox.setOnCheckListener(this);
		// Calling onResume directly fills the boxes with their saved state the first time the page
		// is shown.
		onResume();
    }
}
