/*
 * Seeds and publishes tips cards. startup calls refreshCards, which, unless the survey-and-video
 * flag is set, asks the provider to query stored cards on its handler thread. In that callback, a
 * stored JSON version below 2 is raised to 2 and the cards are replaced by ones read from the
 * tipscard/tipscard.json asset, filtered and saved back through the provider. The list is then
 * wrapped in a HomeDataManager and sent to BrowserEngine as a message.
 */
package com.drarivik.browser.data_manage.provider.tips_card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.home.LoadListener;
import com.drarivik.browser.home.LoadTask;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.AppRuntimeUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipsCardLoader implements IDataEvent , LoadListener<Bitmap>{

	private TipsCardDataProvider provider;
	private static String assetDir = "tipscard";
	private static String configFileName = "tipscard.json";
	private static String configArrayKey = "tips_card_list";

	public TipsCardLoader(TipsCardDataProvider provider) {
		this.provider = provider;
	}

	/**
	 * A missing or empty value gives 0; otherwise the text goes to parseColorOrDefault with
	 * Color.BLACK as the default.
	 */
	private static int parseColor(JSONObject json, String key) {
		String colorStr = json.optString(key);
		return TextUtils.isEmpty(colorStr) ? 0 : AppRuntimeUtils.parseColorOrDefault(colorStr, Color.BLACK);
	}
	/**
	 * Reads a buffer sized by available() in one call, decodes it with the platform default
	 * charset and parses it. An IO or JSON error is printed and gives null, and the stream is
	 * closed either way.
	 */
	private TipsCardUtil.TipsBundle readConfig(InputStream is) {
		BufferedInputStream bs = new BufferedInputStream(is);
		TipsCardUtil.TipsBundle bundle = null;
		try {
			byte[] b = new byte[bs.available()];
			bs.read(b);
			String json = new String(b);
			bundle = parseConfig(json);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (bs != null) {
			try {
				bs.close();
			} catch (IOException e) {
			}
		}
		return bundle;
	}

	/**
	 * Hands the list, which may be null, to a new HomeDataManager and sends that to BrowserEngine
	 * as the message object under what 2322.
	 */
	private void postCardsToUi(List<TipsCardUtil.TipsCardInfo> cards) {
		HomeDataManager dm = new HomeDataManager();
		dm.setTipsCards(cards);

		Message message = Message.obtain();
		message.what = 2322;
		message.obj = dm;
		BrowserEngine.getInstance().sendMessage(message);
	}

	/**
	 * Each array entry becomes one card. Missing fields fall back to optInt's 0 and optString's
	 * empty string, colors go through parseColor, and the icon is loaded from iconpath.
	 */
	private TipsCardUtil.TipsBundle parseConfig(String json) throws JSONException {
		TipsCardUtil.TipsBundle bundle = new TipsCardUtil.TipsBundle();
		JSONObject jobj = new JSONObject(json);
		JSONArray jarr = jobj.optJSONArray(configArrayKey);
		int size = jarr.length();
		bundle.cards = new ArrayList<TipsCardUtil.TipsCardInfo>();

		for (int i = 0; i < size; i++) {
			TipsCardUtil.TipsCardInfo card = new TipsCardUtil.TipsCardInfo();
			JSONObject j = jarr.getJSONObject(i);
			card.type = j.optInt("type");
			card.subType = j.optInt("subtype");
			card.title = j.optString("title");
			card.url = j.optString("url");
			card.bgColor = parseColor(j, "bgcolor");
			card.detail = j.optString("detail");
			card.clickTitle = j.optString("clicktitle");
			card.buttonTextColor = parseColor(j, "clickcolor");
			card.icon = loadAssetBitmap(j.optString("iconpath"));
			bundle.cards.add(card);
		}
		return bundle;
	}


	private Bitmap loadAssetBitmap(String iconPath) {
		Bitmap bitmap = null;
		InputStream is = null;
		if (!TextUtils.isEmpty(iconPath) && iconPath.startsWith("assets://")) {
			String assets = iconPath.replaceAll("assets://", "");
			try {
				// open asset
				is = BrowserEngine.getAppContext().getAssets().open(assets);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (is != null) {
			try {
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	@Override
	public boolean loadFile(String file) {
		return false;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	private void refreshCards() {
		final PrefSettingsModel prefs = PrefSettingsModel.getInstance();
		// When the survey-and-video flag is set, nothing is queried or posted.
		if (!prefs.isUserSurveyAndVideoCardShown()) {
			provider.queryCards(new TipsCardDataProvider.QueryCallback() {
				@Override
				public void onCardsQueried(List<TipsCardUtil.TipsCardInfo> cards) {
					// The version gate makes the asset reload happen once: after version 2 is
					// saved, later startups post what the database holds. If loadCards fails, null
					// is posted.
					if (prefs.getTipsCardJsonVersion() < 2) {
						prefs.saveTipsCardJsonVersion(2);
						if (cards != null) {
							cards.clear();
						}
						cards = loadCards();
					}
					postCardsToUi(cards);
				}
			});
		}
	}

	@Override
	public void startup() {
		refreshCards();
	}

	/**
	 * saveCards is called directly, which meets replaceAll's handler-thread assertion because
	 * loadCards runs inside the queryCards callback.
	 */
	private List<TipsCardUtil.TipsCardInfo> loadCards() {
		List<TipsCardUtil.TipsCardInfo> returnCards = null;
		TipsCardUtil.TipsBundle bundle = readAssetConfig();
		if (bundle == null) {
			return null;
		}
		// The type filter applies when card type support is off, the SDK is below KitKat, or the
		// type is marked hidden.
		if (!PrefSettingsModel.getInstance().isCardTypeSupported() || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || PrefSettingsModel.getInstance().isCardTypeHidden()) {
			// drop the first card of type 6
			for (int i = 0; i < bundle.cards.size(); i++) {
				if (bundle.cards.get(i).type == 6) {
					bundle.cards.remove(i);
					break;
				}
			}
		}
		provider.saveCards(bundle.cards);
		returnCards = bundle.cards;
		return returnCards;
	}

	/**
	 * Matches the config file name case-insensitively among the tipscard asset entries. It gives
	 * null when there is no app context, no match or an IO error.
	 */
	private TipsCardUtil.TipsBundle readAssetConfig() {
		TipsCardUtil.TipsBundle bundle = null;
		Context context = BrowserEngine.getAppContext();
		if (context == null) {
			return null;
		}
		try {
			String[] dirs = context.getAssets().list(assetDir);
			for (String subfile : dirs) {
				if (subfile.equalsIgnoreCase(configFileName)) {
					bundle = readConfig(context.getAssets().open(
							assetDir + "/" + subfile));
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	@Override
	public int getType() {
		return 20;
	}

	@Override
	public void startUpdate(String filterFile, IDataUpdateComplete complete) {
		// NOOP;
	}

	@Override
	public void onLoadSuccess(LoadTask<Bitmap> task) {
	}

	@Override
	public void onLoadFail(LoadTask<Bitmap> task, Exception e) {
	}

	@Override
	public void onUpdateFinish() {
	}
}
