/*
 * Shows the advanced browser settings (search engine, how links open, translation language, image
 * loading, website preloading and copy-to-open) and stores them in PrefSettingsModel. setUp finds
 * the rows by id, registers this view as their click and check listener, and ends by calling
 * onResume, which reads every stored preference into the rows. onResume and onNavigateBack
 * therefore need setUp to have run first. A row click opens a choice dialog or the search engine
 * chooser, and the pick is saved and shown at once. Switch changes are saved immediately, and
 * these actions are reported through SearchEngineHelper.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.SearchItemRepository;
import com.drarivik.browser.screen.TranslateHelper;
import com.drarivik.browser.screen.controller.ChoiceSearchEngineController;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.view.impl.KButtonItem;
import com.drarivik.browser.view.impl.KCheckBox;
import com.drarivik.browser.view.impl.KSwitchButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdvancedSettingView extends ToolkitContentView implements
        View.OnClickListener, KSwitchButton.OnKCheckBoxOnCheckListener {
    /**
     * These rows are found in setUp and stay null until it runs, so every other method that
     * touches them depends on it.
     */
    private KButtonItem searchEngineItem;
    private KButtonItem openLinkItem;
    private KCheckBox picShownSwitch;
    private KCheckBox preloadWebsitesSwitch;
    private KButtonItem translateLanguageItem;
    private KCheckBox copyToOpenSwitch;

    public AdvancedSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AdvancedSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedSettingView(Context context) {
        super(context);
    }

    /**
     * Preselected position for the link-open dialog when the stored type is not among the values;
     * 0 picks the first option.
     */
    public final int defaultValue = 0;

    /**
     * Returns the index of the first element equal to value. It returns the passed fallback when
     * nothing matches or the array is empty. For example, with array {0, 2, 5}, value 5 gives 2
     * and value 3 gives the fallback.
     */
    private int indexOfValue(final int[] array, final int value, int defaultValue) {
        int arrayLength = array.length;
        int i;
        for (i = 0; i < arrayLength; ++i) {
            if (array[i] == value) {
                defaultValue = i;
                break;
            }
        }
        if (i == arrayLength) {
            return defaultValue;
        }
        return defaultValue;
    }

    /**
     * Decides whether the title and value fit on one row. The needed width is the item's left and
     * right padding, plus its parent's left and right margins, plus the pixel widths of the title
     * text and of itemStr, each measured with its own TextView's paint. The parent must be a
     * LinearLayout carrying FrameLayout.LayoutParams, or the casts throw. When the row fits
     * nothing is changed, so settings applied by an earlier call stay on the value view.
     */
    private void adjustValueLayout(KButtonItem item, String itemStr) {
        int contantWidth = item.getPaddingLeft() + item.getPaddingRight();
        float nameWidth = ((TextView) item.findViewById(R.id.title)).getPaint()
                .measureText(((TextView) item.findViewById(R.id.title)).getText().toString());
        float valueWidth = ((TextView) item.findViewById(R.id.value)).getPaint()
                .measureText(itemStr);
        contantWidth += ((FrameLayout.LayoutParams) ((LinearLayout) item.getParent())
                .getLayoutParams()).leftMargin
                + ((FrameLayout.LayoutParams) ((LinearLayout) item.getParent())
                        .getLayoutParams()).rightMargin;
        // For example, with width 720, padding 32+32, margins 16+16, name 300 and value 400, the
        // total is 796 > 720, so the value wraps at width 200. Before this view is laid out (width
        // 0) the screen's width stands for it.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        // On overflow the value is right-aligned, set to 14sp, capped at half its measured width
        // and allowed onto several lines. That width was measured at the text size before this
        // change.
        if (width < contantWidth + nameWidth + valueWidth) {
            ((TextView) item.findViewById(R.id.value)).setGravity(Gravity.RIGHT);
            ((TextView) item.findViewById(R.id.value)).setTextSize(14f);
            ((TextView) item.findViewById(R.id.value)).setWidth((int) valueWidth / 2);
            ((TextView) item.findViewById(R.id.value)).setSingleLine(false);
        }
    }

    /**
     * Takes the choices from two parallel resource arrays: labels in pref_default_link_open and
     * stored ints in pref_default_link_open_value. Position i of one must therefore match position
     * i of the other. The stored type preselects its position, falling back to the defaultValue
     * field.
     */
    private void showLinkOpenDialog() {
        final Context context = getContext();
        final int[] linkValue = context.getResources().getIntArray(
                R.array.pref_default_link_open_value);
        final String[] linkOpen = context.getResources().getStringArray(R.array.pref_default_link_open);
        int defaultPos = indexOfValue(
                context.getResources().getIntArray(R.array.pref_default_link_open_value),
                PrefSettingsModel.getInstance().getOpenLinkType(), defaultValue);
        SmartDialog dialog = new SmartDialog(context);
        dialog.showDialogByType(5, null, null, null);
        dialog.setSimpleChoices(
                getResources().getText(R.string.setting_link_open_select_title),
                linkOpen, defaultPos);
        dialog.setItemSelectedListener(new SmartDialog.KSmartDialogItemSelectedListener() {
            @Override
            public void onItemSelected(int which) {
                // Positions outside the value array are ignored. In range, the int at that
                // position is saved and the label at the same position is shown on the row.
                if (which >= 0 && which < linkValue.length) {
                    PrefSettingsModel.getInstance().saveOpenLinkType(linkValue[which]);
                    openLinkItem.setContent(linkOpen[which]);
                }
            }
        });
        dialog.updateWindowSize(false, -1);
        dialog.showWithDelay();
    }

    /**
     * Lists the language names from TranslateHelper and preselects the current one. An empty
     * stored code is replaced by the device locale string. The code is then turned into a display
     * name before it is compared with the list.
     */
    private void showTranslateLanguageDialog() {
        final Context context = getContext();
        final ArrayList<String> languages = TranslateHelper.getLanguageNames();
        String defaultValue = PrefSettingsModel.getInstance().getTranslateLanguage();
        if (defaultValue.isEmpty())
            defaultValue = context.getResources().getConfiguration().locale.toString();
        defaultValue = TranslateHelper.getLanguageName(defaultValue);
        // The first case-insensitive name match is picked and ends the scan. Until a match is
        // found, each "English" entry moves the choice to itself, so with no match English is
        // used, or position 0 if English is absent. For [Arabic, English, French] with French
        // stored, English sets 1 and French then gives 2; an unknown code leaves 1.
        int i = 0;
        int defaultPos = 0;
        for (String each : languages) {
            if (each.equalsIgnoreCase(defaultValue)) {
                defaultPos = i;
                break;
            }
            if (each.equalsIgnoreCase("English"))
                defaultPos = i;
            i++;
        }
        CharSequence[] languageItems = new CharSequence[languages.size()];
        languages.toArray(languageItems);
        SmartDialog dialog = new SmartDialog(context);
        dialog.showDialogByType(5, null, null, null);
        dialog.setSimpleChoices(
                getResources().getText(R.string.setting_default_translate_language_title), languageItems,
                defaultPos);
        dialog.setItemSelectedListener(new SmartDialog.KSmartDialogItemSelectedListener() {
            @Override
            public void onItemSelected(int which) {
                // The chosen name is turned back into a code for storage. The row then shows the
                // name derived again from that code and re-runs the wrap check for it.
                if (which >= 0 && which < languages.size()) {
                    String language = languages.get(which);
                    language = TranslateHelper.getLanguageCode(language);
                    PrefSettingsModel.getInstance().saveTranslateLanguage(language);
                    translateLanguageItem.setContent(TranslateHelper.getLanguageName(language));
                    adjustValueLayout(translateLanguageItem,
                            TranslateHelper.getLanguageName(language));
                }
            }
        });
        dialog.updateWindowSize(true, -1);
        dialog.showWithDelay();
    }

    /**
     * Each known switch saves its new state, then reports its own setting code with 1 for checked
     * and 2 for unchecked. Checks from any other view are ignored.
     */
    @Override
    public void onCheckChanged(View buttonView, boolean isChecked) {
        Map<String, String> infos = new HashMap<String, String>();
        switch (buttonView.getId()) {
            case R.id.pic_shown_switch:
                PrefSettingsModel.getInstance().saveLoadImages(isChecked);
                if (isChecked) {

                    SearchEngineHelper.reportSetting(2, 53, 1);
                } else {

                    SearchEngineHelper.reportSetting(2, 53, 2);
                }

                break;
            case R.id.preload_websites_switch:
                PrefSettingsModel.getInstance().savePreloadWebsites(isChecked);
                if (isChecked) {

                    SearchEngineHelper.reportSetting(2, 54, 1);
                } else {

                    SearchEngineHelper.reportSetting(2, 54, 2);
                }

                break;
            case R.id.setting_copy_to_open:
                PrefSettingsModel.getInstance().saveCopyToOpenStatus(isChecked);
                if (isChecked) {

                    SearchEngineHelper.reportSetting(2, 56, 1);
                } else {

                    SearchEngineHelper.reportSetting(2, 56, 2);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        Context context = getContext();
        Resources resources = context.getResources();
        PrefSettingsModel instance = PrefSettingsModel.getInstance();

        SearchEngine searchEngine = SearchItemRepository.getSearchEngine(context,
                instance.getSearchEngineName());
        // With no matching engine, or an engine with an empty keyword, the row keeps the text it
        // already had.
        if (null != searchEngine && !TextUtils.isEmpty(searchEngine.getKeyword())) {
            searchEngineItem.setContent(searchEngine.getKeyword());
            adjustValueLayout(searchEngineItem, searchEngine.getKeyword());
        }

        String[] linkOpen = resources.getStringArray(R.array.pref_default_link_open);
        // The stored type is looked up among the values, as the dialog does. A type not found, or
        // a position outside the string array's bounds, falls back to index 1.
        int linkType = indexOfValue(resources.getIntArray(R.array.pref_default_link_open_value),
                instance.getOpenLinkType(), 1);
        if (linkOpen != null && (linkType >= linkOpen.length || linkType < 0))
            linkType = 1;
        String selectedLink = resources.getStringArray(R.array.pref_default_link_open)[linkType];
        openLinkItem.setContent(selectedLink);
        adjustValueLayout(openLinkItem, selectedLink);

        picShownSwitch.setChecked(instance.isLoadImages());
        preloadWebsitesSwitch.setChecked(instance.isPreloadWebsites());

        // The row shows the name for the stored code as it is, without the device-locale fallback
        // that the language dialog applies to an empty code.
        String l = PrefSettingsModel.getInstance().getTranslateLanguage();
        translateLanguageItem.setContent(TranslateHelper.getLanguageName(l));
        adjustValueLayout(translateLanguageItem, TranslateHelper.getLanguageName(l));

        copyToOpenSwitch.setChecked(PrefSettingsModel.getInstance().isCopyToOpenStatus());
        copyToOpenSwitch.setSummary((String) getResources().getText(R.string.setting_copy_to_open_summary));
    }

    @Override
    public void onNavigateBack() {
        // After the base class handles the return to this screen, only the translation row is
        // refreshed from the stored code and re-checked for wrapping.
        super.onNavigateBack();
        String l = PrefSettingsModel.getInstance().getTranslateLanguage();
        translateLanguageItem.setContent(TranslateHelper.getLanguageName(l));
        adjustValueLayout(translateLanguageItem, TranslateHelper.getLanguageName(l));
    }

    /**
     * The search engine row opens the shared chooser, and the other two rows open this view's
     * dialogs. For those two the report, with 0, is sent when the dialog opens, not when a choice
     * is made.
     */
    @Override
    public void onClick(View v) {
        Map<String, String> infos = new HashMap<String, String>();
        Activity activity = (Activity) getContext();
        switch (v.getId()) {
            case R.id.se_select:
                ChoiceSearchEngineController.showSearchEngineDialog(getContext(), false, 0,
                        new ChoiceSearchEngineController.SearchEngineChangeListener() {
                            @Override
                            public void onChange(String engineName, int position) {
                                // This row shows the engine name given by the chooser, whereas
                                // onResume shows the engine's keyword. The report carries the id
                                // that SearchEngineHelper gives for that name.
                                searchEngineItem.setContent(engineName);

                                SearchEngineHelper.reportSetting(2, 50,
                                                                 SearchEngineHelper.getEngineId(engineName));
                            }
                        });
                break;
            case R.id.setting_default_translate_language:
                showTranslateLanguageDialog();

                SearchEngineHelper.reportSetting(2, 52, 0);
                break;
            case R.id.open_link_select:
                showLinkOpenDialog();

                SearchEngineHelper.reportSetting(2, 57, 0);
                break;
            default:
                break;
        }
    }

    @Override
    public void setTitle(Activity activity) {
        activity.setTitle(R.string.setting_pro_title);
    }

    /**
     * Must run before the other callbacks here. It binds the rows, wires the listeners and turns
     * on the copy-to-open summary, then fills the rows through onResume.
     */
    @Override
    public void setUp() {
        searchEngineItem = (KButtonItem) this.findViewById(R.id.se_select);
        openLinkItem = (KButtonItem) this.findViewById(R.id.open_link_select);
        picShownSwitch = (KCheckBox) this.findViewById(R.id.pic_shown_switch);
        preloadWebsitesSwitch = (KCheckBox) this.findViewById(R.id.preload_websites_switch);
        translateLanguageItem = (KButtonItem) this
                .findViewById(R.id.setting_default_translate_language);
        copyToOpenSwitch = (KCheckBox) this.findViewById(R.id.setting_copy_to_open);

        // The copy-to-open row is hidden on Android 6.0 (API 23) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            copyToOpenSwitch.setVisibility(View.GONE);
        }

        searchEngineItem.setOnClickListener(this);
        openLinkItem.setOnClickListener(this);
        picShownSwitch.setOnCheckListener(this);
        preloadWebsitesSwitch.setOnCheckListener(this);
        translateLanguageItem.setOnClickListener(this);
        copyToOpenSwitch.setOnCheckListener(this);
        copyToOpenSwitch.setIsSummaryVisible(true);
        onResume();
    }
}
