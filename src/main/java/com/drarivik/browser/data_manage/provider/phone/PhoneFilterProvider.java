/*
 * Decides whether the phone filter is on by checking the device model against the "phone" list in
 * this type's config file. startup creates the file backend and applies its content. startUpdate
 * reads that content again, ignores its own argument, and reports success.
 */
package com.drarivik.browser.data_manage.provider.phone;

import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.data_manage.manager.IGetDateEvent;
import com.drarivik.browser.data_manage.manager.IGetIDataBackend;
import com.drarivik.browser.data_manage.manager.file_manager.ConfigFileBackend;
import com.drarivik.browser.data_manage.manager.file_manager.IDataFileBackend;
import com.drarivik.browser.env.AppEnvUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneFilterProvider extends HandlerDataManager implements IDataEvent, IGetDateEvent, IGetIDataBackend {

    private ConfigFileBackend fileBackend;
    /**
     * On by default. It is volatile, so a value written during an update is seen by readers on
     * other threads.
     */
    private volatile boolean phoneFilterEnabled = true;

    private void applyPhoneFilter(String json) {
        // Computed afresh on every parse, so a model dropped from the list turns the filter back on.
        // Invalid JSON leaves the filter on.
        boolean enabled = true;
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("phone")) {
                JSONArray jsonArray = jsonObject.getJSONArray("phone");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // The comparison ignores case, and one matching entry is enough to turn the
                    // filter off.
                    if (jsonArray.getString(i).equalsIgnoreCase(AppEnvUtils.getDeviceModel())) {
                        enabled = false;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        phoneFilterEnabled = enabled;
    }

    @Override
    public int getType() {
        return 17;
    }

    @Override
    public void startup() {
        // The backend is created once; later startup calls reuse it and only read its content
        // again.
        if (fileBackend == null) {
            fileBackend = new ConfigFileBackend(getType());
            fileBackend.setDefaultPath("");
        }
        String json = fileBackend.getContent();
        // Null or empty content leaves the current flag unchanged.
        if (json != null && !json.isEmpty()) {
            applyPhoneFilter(json);
        }
    }

    @Override
    public void startUpdate(String s, IDataUpdateComplete idataupdatecomplete) {
        // fileBackend is created only in startup, so startup must have run before this, and the
        // callback must be non-null.
        String json = fileBackend.getContent();
        if (json != null && !json.isEmpty()) {
            applyPhoneFilter(json);
        }
        idataupdatecomplete.onUpdateComplete(getType(), true);
    }

    @Override
    public boolean loadFile(String s) {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onUpdateFinish() {
    }

    public boolean isPhoneFilterEnabled() {
        return phoneFilterEnabled;
    }


    public IDataFileBackend getFileBackend() {
        return fileBackend;
    }

    public IDataEvent getEvent() {
        return this;
    }
}
