/*
 * Shows the translation language names as a single-choice list and saves the language code for the
 * name the user taps. setUp preselects the saved language, or the device locale if none is saved,
 * falling back to English and then to the first entry.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.TranslateHelper;
import com.drarivik.browser.view.impl.SmartDialogAdapter;

import java.util.ArrayList;

public class TranslateLanguageSettingView extends ToolkitContentView implements AdapterView.OnItemClickListener {
    private ListView listView;
    private SmartDialogAdapter adapter;
    /**
     * Filled in setUp; onItemClick relies on it being set first.
     */
    ArrayList<String> languages;

    public TranslateLanguageSettingView(Context context) {
        super(context);
    }

    public TranslateLanguageSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranslateLanguageSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Out-of-range positions are ignored.
        if (position >= 0 && position < languages.size()) {
            adapter.setCheckedIndex(position);
            listView.setItemChecked(position, true);
            String choice = languages.get(position);
            // Stores the language code mapped from the chosen name, not the name itself.
            PrefSettingsModel.getInstance().saveTranslateLanguage(TranslateHelper.getLanguageCode(choice));
        }
    }


    @Override
    public void setTitle(Activity activity) {
        activity.setTitle(R.string.setting_default_translate_language_setting);
    }

    @Override
    public void setUp() {
        Context context = getContext();
        listView = (ListView) findViewById(R.id.dialog_choice_list);
        // setUp runs after the view is attached, so the list is found in the inflated layout.
        languages = TranslateHelper.getLanguageNames();

        PrefSettingsModel model = PrefSettingsModel.getInstance();
        String translatelanguage = model.getTranslateLanguage();
        // An empty saved value falls back to the device locale string, which is then mapped to a
        // language name.
        if (translatelanguage.isEmpty()) {
            translatelanguage = context.getResources().getConfiguration().locale.toString();
        }
        String locale = TranslateHelper.getLanguageName(translatelanguage.toString());

        // sel is the index of the matching name; en records English's index if it comes before the
        // match. i reaches the list size only when nothing matched, for example [French, English,
        // German] with no match gives i=3, so sel=en=1; with no English either, sel stays 0.
        int sel = 0, en = 0, i = 0;
        for (String language : languages) {
            if (language.equalsIgnoreCase(locale)) {
                sel = i;
                break;
            }
            if (language.equalsIgnoreCase("English")) {
                en = i;
            }
            ++i;
        }
        if (i == languages.size()) {
            sel = en;
        }


        CharSequence[] items = new CharSequence[languages.size()];
        languages.toArray(items);
        // The adapter receives sel as its checked index; the click listener is set only if the
        // list view exists.
        adapter = new SmartDialogAdapter(context, items, sel, 0);
        if (listView != null && adapter != null) {
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(this);
        }
    }

}
