/*
 * Decides how the current page is translated and drives the dialogs for picking a target language.
 * translatePage is the entry point: it stops with a toast when the network is down or the address
 * bar URL matches a blocked prefix list. If no target language is saved it shows a confirmation
 * dialog; otherwise it translates in the page or opens a proxy translation URL in a new tab. The
 * mode lives in the static currentMode, which refreshTranslateMode sets from preferences. Language
 * names and codes share a lazily built static map that both translation paths clear afterward.
 */
package com.drarivik.browser.screen;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.MainController;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UpdateManagerNew;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.NetworkUtils;
import com.drarivik.browser.view.impl.AddressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TranslateHelper {
    /**
     * Takes four %s values in order: interface language, source language, target language and the
     * already encoded page URL, which always ends up as the last parameter.
     */
    private static String TRANSLATE_URL_FORMAT =
            "http://translate.googleusercontent.com/translate_c?depth=1&nv=1&rurl=translate.google.com&hl=%s&sl=%s&tl=%s&u=%s";
    private static String GOOGLE_TRANSLATE_PREFIX = "http://translate.googleusercontent.com/";

    /**
     * Maps display name to language code. It stays null until first needed and goes back to null
     * after a translation or a cancel, so the next lookup rebuilds it.
     */
    private static HashMap<String, String> languageMap = null;

    private static String TRANSLATE_UPDATE_KEY = "translate";

    /**
     * Only MODE_AUTO changes behaviour through isAutoMode; every other accepted mode takes the
     * proxy path.
     */
    private static int MODE_OFF = 0;
    private static int MODE_ASK = 1;
    private static int MODE_AUTO = 2;
    private static int MODE_LIMIT = 5;
    private static int DEFAULT_MODE = MODE_ASK;

    /**
     * Shared by every static method. It stays MODE_OFF, so isAutoMode is false, until
     * refreshTranslateMode runs.
     */
    private static int currentMode = MODE_OFF;

    /**
     * In auto mode, a page whose URL starts with one of these is refused by translatePage.
     */
    private static String[] SEARCH_PAGE_PREFIXES = new String[]{
            "http://cn.bing.com/search?",
            "file:///android_asset/welcome.html"
    };

    /**
     * Outside auto mode, a page whose URL starts with one of these is refused by translatePage.
     */
    private static String[] SOCIAL_PAGE_PREFIXES = new String[]{
            "https://m.facebook.com",
            "http://www.facebook.com",
            "https://disqus.com"
    };

    public static String buildTranslateUrl(String url, String hl, String sl, String tl) {
        String ret = "";
        try {
            ret = String.format(TRANSLATE_URL_FORMAT, hl, sl, tl, URLEncoder.encode(url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Stored values outside 1..4 fall back to MODE_ASK. A stored 0 or 5 gives 1, while 2 or 3 is
     * kept, so the off mode can never be the current one.
     */
    public static void refreshTranslateMode() {
        currentMode = PrefSettingsModel.getInstance().getTranslateMethod();
        if (currentMode <= MODE_OFF || currentMode >= MODE_LIMIT) {
            currentMode = DEFAULT_MODE;
        }

        UpdateManagerNew.registerUpdater(TRANSLATE_UPDATE_KEY,
                new UpdateManagerNew.IUpdater() {
                    @Override
                    public void onUpdate(String data) {
                    }
                });
    }

    /**
     * url must be non-null, since startsWith is called on it directly.
     */
    public static boolean isTranslatedUrl(String url) {
        if (url.startsWith(GOOGLE_TRANSLATE_PREFIX)) {
            return true;
        }
        return false;
    }

    /**
     * Returns "" for an empty code or when nothing matches. A non-empty code shorter than two
     * characters makes substring throw.
     */
    public static String getLanguageName(String lgCode) {
        String name = "";

        if (languageMap == null) {
            loadLanguageMap();
        }

        if (!lgCode.isEmpty()) {
            // For "fr_FR" this is "fr", used when no entry has the full code.
            String sLang = lgCode.substring(0, 2);

            // An exact code match wins; otherwise fall back to the last match on the two-letter prefix
            for (Map.Entry<String, String> entry : languageMap.entrySet()) {
                String lang = entry.getValue();
                if (lang.equals(lgCode)) {
                    name = entry.getKey();
                    break;
                }

                if (lang.equals(sLang)) {
                    name = entry.getKey();
                    continue;
                }
            }
        }

        return name;
    }

    /**
     * Keys are sorted in natural String order, so the list index used by the picker matches this
     * order and not the resource order.
     */
    public static ArrayList<String> getLanguageNames() {
        if (languageMap == null) {
            loadLanguageMap();
        }

        ArrayList<String> ret = new ArrayList<String>();
        Object[] names = languageMap.keySet().toArray();
        if (names != null) {
            Arrays.sort(names);
            for (Object o : names) {
                ret.add((String) o);
            }
        }

        return ret;
    }

    /**
     * Opens a single-choice list of every language, preselects the current one, and on selection
     * saves the code and writes the name into view, if there is one.
     */
    private static void showLanguagePicker(final TextView view) {
        Context c = KApplication.getInstance().getTopContext();
        if (c != null) {
            final ArrayList<String> names = getLanguageNames();
            SmartDialog dialog = new SmartDialog(c);
            // The dialog type number is passed through to SmartDialog as is.
            dialog.showDialogByType(5, null, null, null);

            int index = 0;
            int matched = 0;
            int def = 0;
            String currentLanguage = PrefSettingsModel.getInstance().getTranslateLanguage();
            if (currentLanguage.isEmpty()) {
                // With nothing saved, the system locale string, such as "en_US", is used for
                // matching.
                Locale l = c.getResources().getConfiguration().locale;
                currentLanguage = l.toString();
            }

            // def records the position of English. The loop stops at an exact code match, leaving
            // index there. matched keeps the last position whose code equals the first two
            // characters of currentLanguage, so a one-character currentLanguage would throw here.
            for (String name : names) {
                String code = getLanguageCode(name);
                if (code.equals("en")) {
                    def = index;
                }
                if (currentLanguage.equals(code)) {
                    break;
                }

                if (!currentLanguage.isEmpty() && currentLanguage.substring(0, 2).equals(code)) {
                    matched = index;
                }
                ++index;
            }

            // No exact match: use the prefix match, or English when there is none
            if (index == names.size()) {
                // A prefix match at position 0 cannot be told apart from no match, so it also
                // falls back to English. Example: no exact match, "fr" found at index 7, English
                // at 12, so 7 is preselected; with no prefix match, 12 is.
                if (matched == 0) {
                    matched = def;
                }
            } else {
                matched = index;
            }

            dialog.setSimpleChoices(c.getResources().getText(R.string.setting_default_translate_language_title),
                    names.toArray(new CharSequence[names.size()]),
                    matched);
            dialog.setItemSelectedListener(new SmartDialog.KSmartDialogItemSelectedListener() {
                @Override
                public void onItemSelected(int which) {
                    String name = names.get(which);
                    String code = getLanguageCode(name);
                    // names come from the map's keys, so the code looked up here comes back from
                    // that same map.
                    if (code != null) {
                        HashMap<String, String> extras = new HashMap<String, String>();
                        extras.put("value", "1");
                        extras.put("value1", code);
                        UserBehaviorLogManager.reportWithParams("55", "9", extras);

                        PrefSettingsModel.getInstance().saveTranslateLanguage(code);
                        if (view != null) {
                            view.setText(name);
                        }
                    }
                }
            });

            dialog.updateWindowSize(true, -1);
            dialog.showWithDelay();
        }
    }

    /**
     * Returns null for a name that is not in the map.
     */
    public static String getLanguageCode(String name) {
        if (languageMap == null)
            loadLanguageMap();

        return languageMap.get(name);
    }

    /**
     * Only reports and asks the current tab to cancel translation; it does nothing when there is
     * no main controller.
     */
    public static void showTranslateBar() {
        MainController mainController = BrowserActivity.getInstance().getMainController();
        if (mainController != null) {
            UserBehaviorLogManager.report("55", "14");
            mainController.getTabController().getCurrentTab().cancelTranslate();
        }
    }

    public static void translatePage(String url) {
        // The no-network case is reported with new_method "2", and the refused-URL case with "3".
        // This sets them apart from the "0" and "1" sent by the two translation paths.
        if (!NetworkUtils.isNetworkAvailable(BrowserActivity.getInstance().getMainController().getContext())) {
            String txt = BrowserActivity.getInstance().getMainController().getContext().getString(R.string.translate_not_network_tip);
            Toast.makeText(BrowserActivity.getInstance().getMainController().getContext(),
                    txt, Toast.LENGTH_SHORT).show();

            String language = PrefSettingsModel.getInstance().getTranslateLanguage();
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put("url", url);
            extras.put("language", language);
            extras.put("new_method", "2");
            UserBehaviorLogManager.reportWithParams("55", "13", extras);
            return;
        }

        // isNotSearchPage and isNotSocialPage both return false when there is no controller, bar
        // or URL. So with no readable URL, the page is refused in either mode.
        if ((isAutoMode() && !isNotSearchPage()) ||
                (!isAutoMode() && !isNotSocialPage())) {
            String txt = BrowserActivity.getInstance().getMainController().getContext().getString(R.string.translate_not_supprt_url_tip);
            Toast.makeText(BrowserActivity.getInstance().getMainController().getContext(),
                    txt, Toast.LENGTH_SHORT).show();

            String language = PrefSettingsModel.getInstance().getTranslateLanguage();
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put("url", url);
            extras.put("language", language);
            extras.put("new_method", "3");
            UserBehaviorLogManager.reportWithParams("55", "13", extras);
            return;
        }

        String language = PrefSettingsModel.getInstance().getTranslateLanguage();
        // An empty saved language means none was chosen yet. The dialog saves one on OK before it
        // translates.
        if (language.isEmpty()) {
            showTranslateDialog();
        } else {
            if (isAutoMode()) {
                translateInPage();
            } else {
                translateViaProxy();
            }
        }
    }

    /**
     * Setting the field to null, not just clearing it, is what makes the next lookup call
     * loadLanguageMap again.
     */
    private static void clearLanguageMap() {
        if (languageMap != null) {
            languageMap.clear();
            languageMap = null;
        }
    }

    private static void loadLanguageMap() {
        // The map is assigned before the checks. If there is no context or resources, or the two
        // arrays differ in length, it stays empty but non-null, and lookups return ""/null until
        // it is cleared.
        languageMap = new HashMap<String, String>();
        Context c = KApplication.getInstance().getTopContext();
        if (c != null) {
            Resources resource = c.getResources();
            if (resource != null) {
                String[] languages = resource.getStringArray(R.array.language_list);
                String[] codes = resource.getStringArray(R.array.language_code);
                if (languages.length == codes.length) {
                    for (int i = 0; i < languages.length; ++i) {
                        // Names and codes are paired by index; a repeated name keeps the later
                        // code.
                        languageMap.put(languages[i], codes[i]);
                    }
                }
            }
        }
    }

    private static void translateViaProxy() {
        MainController mainController = BrowserActivity.getInstance().getMainController();
        if (mainController != null) {
            AddressBar bar = mainController.getAddressBar();

            if (bar != null) {
                String url = bar.getUrl();

                if (url != null) {
                    // recover url if current page is translated page
                    int pos;
                    // If the bar shows a proxy page, the value after the first "u=" up to the next
                    // "&" becomes the page URL. When no "&" follows, the address is kept as it is.
                    if (url.indexOf(GOOGLE_TRANSLATE_PREFIX) == 0) {
                        pos = url.indexOf("u=");
                        if (pos != -1) {
                            int end = url.indexOf("&", pos);
                            if (end != -1 && pos + 2 != url.length() - 1) {
                                url = url.substring(pos + 2, end);
                            }
                        }
                    }

                    // Hyphens become underscores, so "zh-CN" is sent as "zh_CN".
                    String language = PrefSettingsModel.getInstance().getTranslateLanguage().replace('-', '_');
                    HashMap<String, String> extras = new HashMap<String, String>();
                    extras.put("url", url);
                    extras.put("language", language);
                    extras.put("new_method", "0");
                    UserBehaviorLogManager.reportWithParams("55", "13", extras);

                    String newUrl = TranslateHelper.buildTranslateUrl(url, "auto", "auto", language);
                    // The tab-opening numbers are passed to openTabWithEntry unchanged.
                    mainController.openTabWithEntry(new UrlEntity(newUrl), 4, 0);

                    clearLanguageMap();
                }
            }
        }
    }

    /**
     * True only when a URL is readable and starts with none of SEARCH_PAGE_PREFIXES.
     */
    private static boolean isNotSearchPage() {
        MainController mainController = BrowserActivity.getInstance().getMainController();
        if (mainController != null) {
            AddressBar bar = mainController.getAddressBar();

            if (bar != null) {
                String url = bar.getUrl();

                if (url != null) {
                    for (String prefix : SEARCH_PAGE_PREFIXES) {
                        if (url.startsWith(prefix)) {
                            return false;
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True only when a URL is readable and starts with none of SOCIAL_PAGE_PREFIXES.
     */
    private static boolean isNotSocialPage() {
        MainController mainController = BrowserActivity.getInstance().getMainController();
        if (mainController != null) {
            AddressBar bar = mainController.getAddressBar();

            if (bar != null) {
                String url = bar.getUrl();

                if (url != null) {
                    for (String prefix : SOCIAL_PAGE_PREFIXES) {
                        if (url.startsWith(prefix)) {
                            return false;
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reports the request with new_method "1" and passes the saved language to the current tab's
     * loadUrl. It does nothing if the controller, bar or URL is missing.
     */
    private static void translateInPage() {
        MainController mainController = BrowserActivity.getInstance().getMainController();
        if (mainController != null) {
            AddressBar bar = mainController.getAddressBar();

            if (bar != null) {
                String url = bar.getUrl();

                if (url != null) {
                    String language = PrefSettingsModel.getInstance().getTranslateLanguage();
                    HashMap<String, String> extras = new HashMap<String, String>();
                    extras.put("url", url);
                    extras.put("language", language);
                    extras.put("new_method", "1");
                    UserBehaviorLogManager.reportWithParams("55", "13", extras);
                    mainController.getTabController().getCurrentTab().loadUrl(language);

                    clearLanguageMap();
                }
            }
        }
    }

    private static boolean isAutoMode() {
        if (currentMode == MODE_AUTO) {
            return true;
        }

        return false;
    }

    /**
     * Confirms the target language before translating. Back, a rotation and Cancel all clear the
     * saved language, so the next translatePage call asks again.
     */
    private static void showTranslateDialog() {
        Context context = KApplication.getInstance().getTopContext();
        if (context != null) {
            final Dialog dialog = new Dialog(context, R.style.SmartDialogStyle);

            dialog.setContentView(R.layout.translate_dialog);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface d, int i, KeyEvent keyEvent) {
                    boolean ret = false;
                    // Only the first key-down event of a back press is handled; repeats and other
                    // keys pass through because ret stays false.
                    if (i == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
                        PrefSettingsModel.getInstance().saveTranslateLanguage("");
                        d.dismiss();
                        ret = true;
                    }

                    return ret;
                }
            });

            // Dismiss the dialog when the screen orientation changes
            final int orientation = context.getResources().getConfiguration().orientation;
            ViewGroup container = (ViewGroup) dialog.findViewById(R.id.dialog_translate_layout);
            // The view is added at zero size so that it receives configuration changes while the
            // dialog is attached.
            View view = new View(dialog.getContext()) {
                @Override
                protected void onConfigurationChanged(Configuration newConfig) {
                    super.onConfigurationChanged(newConfig);

                    if (newConfig.orientation != orientation) {
                        PrefSettingsModel.getInstance().saveTranslateLanguage("");
                        dialog.dismiss();
                    }
                }
            };
            container.addView(view, 0, 0);

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.6f;
            final float density = context.getResources().getDisplayMetrics().density;
            int width = context.getResources().getDisplayMetrics().widthPixels;
            int height = context.getResources().getDisplayMetrics().heightPixels;
            // The shorter screen side is used, so the width is the same in both orientations.
            if (width > height) {
                width = height;
            }
            // Takes 10 dp off each side, then rounds. Example: 1080x1920 at density 3 gives 360 dp
            // - 20 = 340 dp, which is 1020 px.
            lp.width = (int) (((float) width / density - 2 * 10) * density + 0.5f);
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            Button ok = (Button) dialog.getWindow().findViewById(R.id.dialog_translate_ok);
            Button cancel = (Button) dialog.getWindow().findViewById(R.id.dialog_translate_cancel);
            ok.setTypeface(Typeface.DEFAULT_BOLD);
            cancel.setTypeface(Typeface.DEFAULT_BOLD);

            final TextView view1 = (TextView) dialog.getWindow().findViewById(R.id.dialog_translate_select_lg);
            String lg = PrefSettingsModel.getInstance().getTranslateLanguage();
            // Default to English, or to the system locale's language when none is saved
            String defaultLang = "en";
            // When a language is already saved, the label still starts with the English name, not
            // the saved one.
            view1.setText(getLanguageName(defaultLang));
            if (lg.isEmpty()) {
                Locale l = context.getResources().getConfiguration().locale;
                if (l != null) {
                    // A locale such as "de_DE" also resolves through the two-letter prefix match
                    // in getLanguageName.
                    String t = getLanguageName(l.toString());
                    if (!t.isEmpty()) {
                        view1.setText(t);
                    }
                }
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.dialog_translate_ok: {
                            HashMap<String, String> extras = new HashMap<String, String>();
                            extras.put("value", "2");
                            UserBehaviorLogManager.reportWithParams("55", "9", extras);

                            String name = view1.getText().toString();
                            // The code is looked up from the label text, which the picker may have
                            // changed, and saved before translating so the chosen path reads it.
                            PrefSettingsModel.getInstance().saveTranslateLanguage(getLanguageCode(name));
                            if (isAutoMode()) {
                                translateInPage();
                            } else {
                                translateViaProxy();
                            }
                            dialog.dismiss();
                            break;
                        }
                        case R.id.dialog_translate_cancel: {
                            HashMap<String, String> extras = new HashMap<String, String>();
                            extras.put("value", "3");
                            UserBehaviorLogManager.reportWithParams("55", "9", extras);

                            PrefSettingsModel.getInstance().saveTranslateLanguage("");
                            dialog.dismiss();
                            // Drops the cached map so later lookups reload the names and codes.
                            clearLanguageMap();
                            break;
                        }
                        case R.id.dialog_translate_select_lg: {
                            // The picker writes the chosen name into view1, which the OK branch
                            // then reads.
                            showLanguagePicker(view1);
                            break;
                        }
                        default:
                            break;
                    }
                }
            };

            ok.setOnClickListener(listener);
            cancel.setOnClickListener(listener);
            view1.setOnClickListener(listener);

            dialog.show();
        }
    }
}
