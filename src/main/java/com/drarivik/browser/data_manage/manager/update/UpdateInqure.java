/*
 * Asks the update server whether one module has new data. run calls the handler's prepare hook,
 * then posts a multipart form carrying the protocol version, a random nonce, its signature, the
 * shared flag and a JSON description of the module. The HTTP client calls back through onSuccess,
 * onError or onResponse. A 200 response is read, gunzipped when marked so, parsed into an
 * UpdateResult and handed to the observer, while errors and other statuses yield onResult(false,
 * null). Each response and error is also logged with timing and network type.
 */
package com.drarivik.browser.data_manage.manager.update;

import android.annotation.SuppressLint;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.http.ClientMultipartFormPost;
import com.drarivik.browser.http.HttpClientPool;
import com.drarivik.browser.http.MultipartFormBuilder;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.HashUtils;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 升级的入口，包含发送HTTP请求，解析响应和回调函数<br />
 */
public class UpdateInqure implements ClientMultipartFormPost.IObserver,
        Runnable {
    /**
     * Static and shared by every instance; its current value is sent as the flag form field.
     */
    public static int flagValue = 0;
    private IUpdateHandler handler;
    private IObserver observer;
    /**
     * Set only in onSuccess, and the time fields in onError and onResponse subtract it. If
     * onSuccess has not run, it is 0 and the logged time equals the current epoch milliseconds.
     */
    private long requestTime;

    public UpdateInqure(IUpdateHandler handler, IObserver observer) {
        this.observer = observer;
        this.handler = handler;
    }

    /**
     * The signature is the MD5 of the nonce's decimal digits followed directly by a fixed key
     * string; nonce 42 hashes "42" followed by the key.
     */
    private String sign(int nRan) {
        String key = "YOUR_SIGN_SALT";
        String str = String.format("%d%s", nRan, key);
        String sign = HashUtils.md5(str);
        return sign;
    }

    /**
     * Copies the stream into memory in 1024-byte chunks, decodes it with the given charset and
     * closes the stream; returns null if reading or decoding throws an IOException.
     */
    private String readStream(InputStream in, String encode) {
        String data = null;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;

        try {
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                output.write(buffer, 0, len);
            }

            data = new String(output.toByteArray(), encode);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("UpdateInqure", e.toString());
        } finally {
            try {
                in.close();
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error("UpdateInqure", e.toString());
            }
        }

        return data;
    }

    /**
     * Any exception while building or posting the form is logged here and produces no onResult
     * call from this method.
     */
    @SuppressLint("UseValueOf")
    private void sendRequest() {
        try {
            ClientMultipartFormPost post = new ClientMultipartFormPost(
                    HttpClientPool.getInstance().getClient(1),
                    this);

            post.setAcceptGzip(true);

            MultipartFormBuilder builder = new MultipartFormBuilder();

            int protoVer = 2;
            builder.addStringPart("protocver", String.valueOf(protoVer));

            // The same nonce feeds both ran and sig, so the two fields must stay paired.
            int nRan = randomNonce();
            builder.addStringPart("ran", String.valueOf(nRan));
            String sig = sign(nRan);
            builder.addStringPart("sig", sig);
            builder.addStringPart("flag", String.valueOf(flagValue));
            builder.addStringPart("data", buildRequestJson());

            String url = getUrl();

            post.post(url, builder, false,
                    false,
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("UpdateInqure", e.toString());
        }
    }

    private void parseResponse(String resp) {
        boolean ok = false;
        UpdateResult result = null;
        try {
            // A body whose top-level value is not a JSON object throws ClassCastException, which
            // is caught below as a failure.
            JSONObject dataObject = (JSONObject) new JSONTokener(resp)
                    .nextValue();
            if (dataObject == null) {
                observer.onResult(false, null);
                return;
            }

            UpdateResult info = new UpdateResult();
            result = info;

            // An absent or null key keeps the field default: status 0 equals STATUS_NO_UPDATE,
            // flag 0 equals FLAG_NONE, and version and data stay null.
            if (!dataObject.isNull("status")) {
                info.status = dataObject.getInt("status");
            }
            if (!dataObject.isNull("ver")) {
                info.version = dataObject.getString("ver");
            }
            if (!dataObject.isNull("flag")) {
                info.flag = dataObject.getInt("flag");
            }
            if (!dataObject.isNull("data")) {
                info.data = decodeData(dataObject.getString("data"));
            }
            // The module id comes from the handler, not from the response.
            info.moduleId = handler.getModuleId();
            ok = true;

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("UpdateInqure", e.toString());
        }

        // If a field read throws after the result object exists, the observer receives false
        // together with that partly filled result rather than null.
        observer.onResult(ok, result);
    }

    /**
     * Creating the GZIPInputStream throws on a body that is not gzip data, and that is reported
     * here as onResult(false, null).
     */
    private void readGzipResponse(HttpEntity entity) {
        try {
            GZIPInputStream gis = new GZIPInputStream(entity.getContent());
            String resp = readStream(gis, "UTF-8");
            parseResponse(resp);
        } catch (Exception e) {
            observer.onResult(false, null);
            e.printStackTrace();
            Logger.error("UpdateInqure", e.toString());
        }
    }

    /**
     * Puts the module name taken from MODULES by the handler's id, the handler's version, then
     * apkver, local and channel from AppEnvUtils; on a JSONException the keys put so far are still
     * returned.
     */
    private String buildRequestJson() {
        JSONObject request = new JSONObject();

        try {
            request.put("module", IUpdateHandler.MODULES[handler.getModuleId()]);
            request.put("ver", handler.getVersion());
            request.put("apkver", AppEnvUtils.getVersionName());
            request.put("local", AppEnvUtils.getDeviceIdPrefix());
            request.put("channel",
                    AppEnvUtils.getChannelId(BrowserEngine.getAppContext()));
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("UpdateInqure", e.toString());
        }

        return request.toString();
    }

    private String decodeData(String readStream) {
        return readStream;
    }

    private void readResponse(HttpEntity entity) {
        try {
            InputStream is = entity.getContent();
            String resp = readStream(is, "UTF-8");
            parseResponse(resp);
        } catch (Exception e) {
            observer.onResult(false, null);
            e.printStackTrace();
            Logger.error("UpdateInqure", e.toString());
        }
    }

    private String getUrl() {
        String DEFAULT_ELEMENT_URL = "http://update-server.example/get";
        String URL_MODULE_COMPLEX_BODY = DEFAULT_ELEMENT_URL;

        return String.format(URL_MODULE_COMPLEX_BODY, handler.getModuleId());
    }

    /**
     * Random.nextInt(999999) yields 0 through 999998, with a fresh generator on each call.
     */
    private int randomNonce() {
        int max = 999999;
        Random rd = new Random();
        return rd.nextInt(max);
    }

    @Override
    public void onSuccess(Object userData) {
        requestTime = System.currentTimeMillis();
    }

    /**
     * Logs the module, exception text, elapsed time and version, adds the network type only when a
     * BrowserActivity instance exists, and then reports onResult(false, null).
     */
    @Override
    public void onError(Object userData, Exception e) {
        Logger.error("UpdateInqure", e.toString());

        HashMap<String, String> userdata = new HashMap<String, String>();
        userdata.put("module", IUpdateHandler.MODULES[handler.getModuleId()]);
        userdata.put("result", e.toString());
        userdata.put("time",
                String.valueOf(System.currentTimeMillis() - requestTime));
        userdata.put("ver", handler.getVersion());
        BrowserActivity activity = BrowserActivity.getInstance();
        if (activity != null) {
            userdata.put(
                    "net",
                    String.valueOf(NetworkUtils
                            .isNetworkAvailable(activity) ? (NetworkUtils
                            .isWifi(activity) ? 0 : 1) : 2));
        }
        UserBehaviorLogManager.reportWithParams("85", "1", userdata);

        observer.onResult(false, null);
    }

    /**
     * Every response is logged with its status code before the body is read, so non-200 answers
     * still appear in the log.
     */
    @Override
    public void onResponse(Object userData, HttpResponse response) {
        HttpEntity entity = response.getEntity();

        int statusCode = response.getStatusLine().getStatusCode();

        HashMap<String, String> userdata = new HashMap<String, String>();
        userdata.put("module", IUpdateHandler.MODULES[handler.getModuleId()]);
        userdata.put("result", String.valueOf(statusCode));
        userdata.put("time",
                String.valueOf(System.currentTimeMillis() - requestTime));
        userdata.put("ver", handler.getVersion());
        userdata.put(
                "net",
                String.valueOf(NetworkUtils
                        .isNetworkAvailable(BrowserActivity.getInstance()) ? (NetworkUtils
                        .isWifi(BrowserActivity.getInstance()) ? 0 : 1) : 2));
        UserBehaviorLogManager.reportWithParams("85", "0", userdata);

        if (statusCode == 200) {
            Header contentEncoding = response
                    .getFirstHeader("Content-Encoding");

            // The header value is compared exactly, so only the lowercase value gzip selects
            // decompression; any other or missing encoding reads the body as-is.
            if (contentEncoding != null
                    && contentEncoding.getValue().equals("gzip")) {
                readGzipResponse(entity);

            } else {
                readResponse(entity);
            }
        } else {
            Logger.error("UpdateInqure", "status=%d", statusCode);

            observer.onResult(false, null);
        }
    }

    /**
     * prepare runs before buildRequestJson reads getVersion, so a version set during prepare is
     * the one sent.
     */
    @Override
    public void run() {
        handler.prepare();
        sendRequest();
    }

    /**
     * Receives the outcome of an inquiry; ok is true only when the response body parsed without an
     * exception.
     */
    public interface IObserver {
        void onResult(boolean ok, UpdateResult result);
    }

    public static class UpdateResult {
        public static int STATUS_NO_UPDATE = 0;
        public static int STATUS_HAS_UPDATE = 1;
        public static int STATUS_ERROR = 2;

        public static int FLAG_FORCE = 1;
        public static int FLAG_NONE = 0;

        /**
         * version holds the server's ver, data the unchanged data string, and moduleId is copied
         * from the handler.
         */
        int status;
        String version;
        String data;
        int moduleId;
        int flag;
    }

}
