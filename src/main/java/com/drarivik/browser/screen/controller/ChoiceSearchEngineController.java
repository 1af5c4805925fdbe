/*
 * Builds a SmartDialog of single choices whose contents depend on type, shows it, and routes the
 * picked index back through a SearchEngineChangeListener. Type 1 offers the numbers 1 to 7 for the
 * maximum download file count, types 0 and 15 list the repository's search engines, and type 17
 * lists three save-password modes. The selection callback checks the index against the same array
 * that filled the dialog. For the engine types it also persists the chosen keyword and logs the
 * choice. The dialog is typed, filled, given its listener and sized before it is shown.
 */
package com.drarivik.browser.screen.controller;

import android.content.Context;
import android.text.TextUtils;

import com.armorfly.premium.R;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.SearchItemRepository;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class ChoiceSearchEngineController {

    public static void showSearchEngineDialog(
            final Context context, boolean isPrivate, final int type,
            final SearchEngineChangeListener listener) {
        List<SearchEngine> list = SearchItemRepository.getSearchEngines(context);
        // Sized from the engine list so that positions in item line up with positions in list, and
        // both are passed to setChoicesWithData.
        final String[] item = new String[list.size()];
        final String[] savePasswordType = new String[3];
        savePasswordType[0] = context.getString(R.string.save_password_in_security_setting_always_ask);
        savePasswordType[1] = context.getString(R.string.save_password_in_security_setting_auto_save);
        savePasswordType[2] = context.getString(R.string.save_password_in_security_setting_never_save);
        final String[] levelArr = new String[7];
        List<String> iconUrlList = new ArrayList<String>();
        int currentIndex = 0;
        SmartDialog dialog = new SmartDialog(context);
        // Types above 1 are passed through as the dialog type; 1 becomes 14, and 0 or any negative
        // value becomes 8.
        if (type > 1) {
            dialog.showDialogByType(type, null, null, null);
        } else {
            dialog.showDialogByType(type == 1 ? 14 : 8, null, null, null);
        }
        if (type == 1) {
            for (int i = 0; i < 7; i++) {
                levelArr[i] = String.valueOf(i + 1);
            }
            // The stored maximum counts from 1 and the list from 0, so a stored 3 preselects the
            // entry "3" at index 2.
            dialog.setSimpleChoices(
                    null, levelArr, PrefSettingsModel.getInstance()
                            .getMaxDlFileNum() - 1);
        } else if (type == 0 || type == 15) {
            String name = PrefSettingsModel.getInstance().getSearchEngineName();
            boolean nameMatched = false;
            // Example: with engines A (enabled), B (enabled) and C (disabled) and a stored name of
            // A, index 0 is selected, because the match at 0 blocks B. With no stored name, B at
            // index 1 is selected.
            for (int i = 0; i < list.size(); i++) {
                SearchEngine item2 = list.get(i);
                item[i] = item2.getKeyword();
                iconUrlList.add(item2.getIconUrl());
                // An engine matching the stored name wins; otherwise the last enabled engine in
                // list order is selected, and with neither, position 0 stays selected.
                if (item2.isEnabled() && !nameMatched) {
                    currentIndex = i;
                }

                if (!TextUtils.isEmpty(name)) {
                    if (name.equals(item2.getKeyword())) {
                        currentIndex = i;
                        nameMatched = true;
                    }
                }
            }
            dialog.setChoicesWithData(
                    context.getResources().getText(R.string.setting_se_select_title),
                    null, item, list, currentIndex, isPrivate);
        } else if (type == 17) {
            int index = PrefSettingsModel.getInstance().getSavePasswordIndex();
            dialog.setSimpleChoices(context.getResources().getText(
                    R.string.save_password_in_security_setting_text), savePasswordType, index);
        } else {
            if (DebugLog.enabled) {
                DebugLog.log("showChoiceDialog", "unknown type:" + type);
            }
        }
        dialog.setItemSelectedListener(new SmartDialog.KSmartDialogItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (type == 1) {
                    if (index >= 0 && index < levelArr.length) {
                        if (listener != null) {
                            // The listener gets the index, not the level, so picking "3" reports
                            // 2.
                            listener.onChange(null, index);
                        }
                    }

                } else if (type == 0 || type == 15) {
                    if (index >= 0 && index < item.length) {
                        // 切换搜索引擎
                        PrefSettingsModel.getInstance().saveSearchEngine(item[index]);

                        // The keyword is saved both as the engine and as the engine name; the name
                        // is what the next dialog compares against to preselect it.
                        PrefSettingsModel.getInstance().saveSearchEngineName(item[index]);
                        if (listener != null) {
                            listener.onChange(item[index], index);
                        }
                        // 行为统计
                        UserBehaviorLogManager.reportWithLabel("80", "0", item[index]);
                    }
                } else if (type == 17) {
                    if (index >= 0 && index < savePasswordType.length) {
                        if (listener != null) {
                            listener.onChange(savePasswordType[index], index);
                        }
                    }

                } else {
                    if(DebugLog.enabled){
                     DebugLog.log("showChoiceDialog", "unknown type:" + type);
                    }
                }
            }
        });

        // Only the engine types resize the window; every other type keeps the size set by
        // showDialogByType.
        if (type == 0) {
            dialog.updateWindowSize(true, -1);
        } else if(type == 15){
            dialog.updateWindowSize(true, 15);
        }
        dialog.showWithDelay();
    }

    /**
     * engine is null for type 1, the chosen keyword for types 0 and 15, and the chosen
     * save-password label for type 17; pos is always the picked index.
     */
    public interface SearchEngineChangeListener {
        public void onChange(String engine, int pos);
    }
}
