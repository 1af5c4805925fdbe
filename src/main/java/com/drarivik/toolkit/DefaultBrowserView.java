/*
 * Lists the installed browsers so the user can open one's app settings and clear its defaults. The
 * browser list is a field shared by this view and its adapter. The adapter fills it on creation,
 * and onResume replaces it and redraws the list. When no browsers are left, the screen closes, and
 * may open the default-browser settings again for a pending request. An item click marks a pending
 * check that the next resume reports once.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.controller.SetDefaultBrowserHelper;
import com.drarivik.browser.ui.ClearDefaultsActivity;
import com.drarivik.browser.ui.ClearDefaultsActivity2;
import com.drarivik.browser.utils.DeviceUtils;

import java.util.ArrayList;

public class DefaultBrowserView extends ToolkitContentView {
    private ListView listView;
    private BrowserListAdapter adapter;
    private ArrayList<ResolveInfo> resolveInfos;
    /**
     * Set after an item click has started the app settings screen, and cleared by the next
     * onResume.
     */
    private boolean pendingDefaultCheck;
    /**
     * Read once in setUp, so it keeps the value from when the screen was opened.
     */
    private boolean isDefaultBrowser;

    public DefaultBrowserView(Context context) {
        super(context);
    }
    public DefaultBrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public DefaultBrowserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onResume() {
        // Re-queries on every resume, since the user may have changed apps while away from this
        // screen.
        resolveInfos = new ArrayList<ResolveInfo>(DeviceUtils.queryBrowsers(getContext()));
        if (resolveInfos.size() <= 0) {
            ((Activity) getContext()).onBackPressed();
            // When the list is empty, the pending request is cleared if this app was already the
            // default when the screen opened. Otherwise the default-browser settings are opened
            // again, but only for request type 1.
            if (isDefaultBrowser) {
                SetDefaultBrowserHelper.awaitingResult = false;
            } else {
                if (SetDefaultBrowserHelper.awaitingResult  && SetDefaultBrowserHelper.requestType == 1) {
                    SetDefaultBrowserHelper.openDefaultBrowserSettings(BrowserActivity.getInstance().getMainController().getActivity(), SetDefaultBrowserHelper.requestType);
                }
            }
        } else {
            adapter.notifyDataSetChanged();
        }
        if (pendingDefaultCheck) {
            pendingDefaultCheck = false;
            SearchEngineHelper.reportSetting(4, 91, 0);
        }
    }

    @Override
    public void setTitle(Activity activity) {
        activity.setTitle(R.string.setting_default_browser_title);
    }

    @Override
    public void setUp() {
        listView = (ListView) findViewById(R.id.browser_listview);
        adapter = new BrowserListAdapter();
        listView.setOnItemClickListener(adapter);
        listView.setAdapter(adapter);
        // The same report is sent again from onResume after an item click.
        SearchEngineHelper.reportSetting(4, 91, 0);
        isDefaultBrowser = DeviceUtils.isDefaultBrowser(mContext);
    }

    private class BrowserListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        public BrowserListAdapter() {
            // Fills the view's shared list, so getCount and getView read the same list that
            // onResume later replaces.
            resolveInfos = new ArrayList<ResolveInfo>(DeviceUtils.queryBrowsers(getContext()));
        }

        public ResolveInfo getResolveInfo(int position) {
            return resolveInfos.get(position);
        }

        @Override
        public int getCount() {
            return resolveInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return getResolveInfo(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            // Reuses a recycled row when the list supplies one and inflates a new row only when it
            // does not.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.default_browser_item, null);
            }

            ImageView iconView = (ImageView) convertView.findViewById(R.id.browser_icon);
            TextView titleView = (TextView) convertView.findViewById(R.id.browser_title);
            TextView clearView = (TextView) convertView.findViewById(R.id.clear_tv);

            ResolveInfo resolveInfo = getResolveInfo(position);

            PackageManager packageManager = context.getPackageManager();

            iconView.setImageDrawable(resolveInfo.activityInfo.applicationInfo.loadIcon(packageManager));
            titleView.setText(resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager));
            // Tags the clear label with the row position so a handler can tell which browser it
            // belongs to.
            clearView.setTag(position);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            ResolveInfo resolveInfo = resolveInfos.get(position);
            try {
                // Opens the system settings page for the tapped browser's package, then launches a
                // delayed helper screen; below API 23 (M) one helper class is used and from API 23
                // on the other.
                getContext().startActivity(DeviceUtils.createAppSettingsIntent(resolveInfo.activityInfo.packageName));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    ClearDefaultsActivity.launchDelayed(getContext());
                } else {
                    ClearDefaultsActivity2.launchDelayed(getContext());
                }
                // Set only if both launches succeed. If no settings screen exists, the exception
                // is caught, the flag stays false, and the click is still reported below.
                pendingDefaultCheck = true;
            } catch (ActivityNotFoundException anf) {

            }
            SearchEngineHelper.reportSetting(4, 92, 0);
        }
    }

}
