/*
 * Fetches a site's icon when page script reports one, shapes it into a rounded 48dp shortcut image
 * and stores it through WebAppIconProvider. A shared script template, loaded lazily from the
 * provider or set directly, is cached in two variants that differ by run mode.
 * injectLoadWebAppIcon runs a variant in a page only when the provider has no icon for its host.
 * The script answers through setIcon, which queues an image download, and onLoadSuccess or
 * onLoadFail then saves the image or reports the outcome. Outcomes are logged as event 109 with a
 * value1 code from 0 to 4.
 */
package com.drarivik.browser.webui_interface;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.armorfly.premium.R;
import com.drarivik.browser.core.glue.IKJs2JavaHandler;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.provider.wabapp_icon.WebAppIconProvider;
import com.drarivik.browser.home.ImageLoader;
import com.drarivik.browser.home.LoadListener;
import com.drarivik.browser.home.LoadTask;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.utils.BitmapUtils;
import com.drarivik.browser.utils.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class WebAppIconJavaInterface implements IKJs2JavaHandler, LoadListener<Bitmap> {

    private Context mContext;
    private static String TAG = "WebAppIconJavaInterface";

    public static String INTERFACE_NAME = "FaveIconJavaInterface";

    /**
     * Script template containing RUN_AT_STRING. It and the two variants below are read and written
     * only under sObj.
     */
    private static String sJs = null;
    private static String sJsRunAtAddShortcut = null;
    private static String sJsRunAtPageFinished = null;

    private static Object sObj = new Object();

    public static int RUN_AT_ADD_SHORTCUT = 0;
    public static int RUN_AT_ON_PAGE_FINISHED = 1;

    /**
     * Replaced by "0" in the add-shortcut variant and "1" in the page-finished variant, so the
     * script can tell which mode started it.
     */
    private static String RUN_AT_STRING = "##runt_at##";

    /**
     * Maps JSON fields onto setIcon: "src" is the image URL, "host" becomes the shortcut key and
     * "url" is the page URL. Every listed field is required, and a missing one or a param that is
     * not a JSONObject is printed and dropped. Always returns null.
     */
    @Override
    public String handleJs2Java(Object param, String funcName) {

        if (funcName.equals("setIcon")) {
            try {
                JSONObject jsonObject = (JSONObject) param;
                String src = jsonObject.getString("src");
                String sizes = jsonObject.getString("sizes");
                String type = jsonObject.getString("type");
                double density = jsonObject.getDouble("density");
                String name = jsonObject.getString("name");
                String shortCutUrl = jsonObject.getString("host");
                String url = jsonObject.getString("url");
                String title = jsonObject.getString("title");
                String runAt = jsonObject.getString("run_at");

                setIcon(src, sizes, type, density, name, shortCutUrl, url, title, runAt);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 图标预处理，会生成一张加了角标并修剪过四个角的图
     */
    private Bitmap cutoutBitmap(String url, Bitmap savedIconBitmap) {
        // size is 48dp in pixels, for example 96 at density 2.0. Icons at most 32 pixels wide get
        // a badge, with padding 24 for widths 17 to 32 (code 3) and 16 for 16 or less (code 4).
        // They are then laid over a square of the shortcut background colour and rounded. Wider
        // icons are only scaled and rounded (code 2).
        Bitmap cutoutBitmap = null;
        // 比例
        float scale = mContext.getResources()
                .getDisplayMetrics().density;
        final float SMALL_ICON_SIZE_DP = 48F;
        // 生成48dp的图标
        float size = scale * SMALL_ICON_SIZE_DP;

        if (savedIconBitmap.getWidth() <= 32) {
            int badgePadding = savedIconBitmap.getWidth() > 16 ? 24 : 16;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("value", url);
            params.put("value1", badgePadding == 24 ? "3" : "4");
            UserBehaviorLogManager.reportWithParams("109", "0", params);

            // The resource gives a colour value, used as the single pixel of a 1x1 bitmap that is
            // then scaled up to form the background.
            int bgId = this.mContext.getResources().getColor(R.color.samll_shortcut_bg_color);
            Bitmap template = Bitmap.createBitmap(new int[] {
                bgId
            }, 1, 1, Bitmap.Config.ARGB_8888);
            Bitmap bkBitmap = BitmapUtils.scaleBitmap(template, size);
            savedIconBitmap = BitmapUtils.overlayBitmap(
                    savedIconBitmap, BitmapUtils.createBadgeBitmap(mContext, badgePadding));
            cutoutBitmap =
                    BitmapUtils.toRoundedBitmap(BitmapUtils.overlayBitmap(bkBitmap,
                            savedIconBitmap));
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("value", url);
            params.put("value1", "2");
            UserBehaviorLogManager.reportWithParams("109", "0", params);
            cutoutBitmap = BitmapUtils.toRoundedBitmap(BitmapUtils.scaleBitmap(savedIconBitmap, size));
        }
        return cutoutBitmap;
    }

    /**
     * Page data carried as the LoadTask payload, so the download callbacks can report and save
     * against the right page.
     */
    class IconInfo {

        String host;
        String url;
        String title;
        String runAt;
    }

    public WebAppIconJavaInterface(Context context) {
        mContext = context;
    }

    /**
     * On first use, loads the template from the provider under the lock. If the provider has none,
     * returns null, and the next call tries again. Any run mode other than the two constants gets
     * the page-finished variant.
     */
    public static String getFacIconJs(final int runAt) {
        synchronized (sObj) {
            if (sJs == null || sJs.isEmpty()) {
                sJs = DataManager.getInstance().getWebAppIconProvider().getIconJs();
                if (sJs == null || sJs.isEmpty()) {
                    return null;
                }
                initJs(sJs);
            }

            if (runAt == RUN_AT_ADD_SHORTCUT) {
                return sJsRunAtAddShortcut;
            } else if (runAt == RUN_AT_ON_PAGE_FINISHED) {
                return sJsRunAtPageFinished;
            } else {
                return sJsRunAtPageFinished;
            }
        }
    }

    /**
     * String.replace swaps every occurrence of the placeholder, building both variants from the
     * current sJs.
     */
    private static void initJs(String js) {
        sJsRunAtAddShortcut = sJs.replace(RUN_AT_STRING, String.valueOf(RUN_AT_ADD_SHORTCUT));
        sJsRunAtPageFinished = sJs.replace(RUN_AT_STRING,
                String.valueOf(RUN_AT_ON_PAGE_FINISHED));
    }

    /**
     * Does nothing without a script or without a page URL. The page's host is looked up in the
     * provider, and the script runs only when no stored icon comes back. The delay argument is 0
     * for add-shortcut and 1000 for page-finished.
     */
    public static void injectLoadWebAppIcon(final KWebView view, final int runAt) {
        final String facIconJs = getFacIconJs(runAt);
        if (facIconJs == null || facIconJs.isEmpty() || view.getUrl() == null) {
            return;
        }
        Uri uri = Uri.parse(view.getUrl());
        String host = uri.getHost();
        DataManager.getInstance().getWebAppIconProvider().queryIcon(host,
                new WebAppIconProvider.QueryCallback() {

                    @Override
                    public void onQueryResult(WebAppIconProvider.IconQueryResult iconQueryResult) {
                        if (iconQueryResult == null) {
                            BackgroundExecutor.submit(0, new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        view.executeJs(facIconJs, true);
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            }, runAt == RUN_AT_ADD_SHORTCUT ? 0L : 1000L);
                        }
                    }
                });
    }

    /**
     * A null or empty script leaves the old variants in place, but getFacIconJs then reloads from
     * the provider because sJs is empty.
     */
    public static void setWebAppIconJs(String js) {
        synchronized (sObj) {
            sJs = js;
            if (sJs != null && !sJs.isEmpty()) {
                initJs(js);
            }
        }
    }

    /**
     * An empty image URL is reported with code 0 and nothing is loaded. Otherwise the download is
     * named by the shortcut key, which onLoadSuccess later uses to save the icon, and this object
     * is the listener.
     */
    @JavascriptInterface
    public void setIcon(String url, String sizes, String typef, double density, String imgname,
            String shortCutUrl, String srcUrl, String title, String runAt) {
        if (url == null || url.isEmpty()) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("value", srcUrl);
            params.put("value1", "0");
            UserBehaviorLogManager.reportWithParams("109", "0", params);
            return;
        }

        final IconInfo iconInfo = new IconInfo();
        iconInfo.host = shortCutUrl;
        iconInfo.title = title;
        iconInfo.url = srcUrl;
        iconInfo.runAt = runAt;
        try {
            Logger.debug(TAG, "setIcon=" + url);
            LoadTask<Bitmap> bitmapLoadTask = new LoadTask<Bitmap>(url);
            bitmapLoadTask.setName(shortCutUrl);
            bitmapLoadTask.setPayload(iconInfo);
            ImageLoader imageLoader = ImageLoader.getInstance(mContext);
            imageLoader.load(bitmapLoadTask, this);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reports code 1 against the page URL; nothing is saved.
     */
    @Override
    public void onLoadFail(LoadTask<Bitmap> task, Exception e) {
        Logger.debug(TAG, "image download fail:" + task.getName());

        IconInfo iconInfo = (IconInfo) task.getPayload();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("value", iconInfo.url);
        params.put("value1", "1");
        UserBehaviorLogManager.reportWithParams("109", "0", params);
    }

    /**
     * The shaped icon is saved under the task name, the shortcut key given to setIcon, together
     * with the page title.
     */
    @Override
    public void onLoadSuccess(LoadTask<Bitmap> task) {
        Logger.debug(TAG, "image download succ:" + task.getName());

        IconInfo iconInfo = (IconInfo) task.getPayload();

        String url = iconInfo.url;

        Bitmap originalBitmap = task.getResult();
        Bitmap cutoutBitmap = cutoutBitmap(url, originalBitmap);
        DataManager.getInstance()
                .getWebAppIconProvider().saveIcon(task.getName(), cutoutBitmap, iconInfo.title, null);
    }
}
