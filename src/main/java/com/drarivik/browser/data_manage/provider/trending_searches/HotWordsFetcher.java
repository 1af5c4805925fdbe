/*
 * Downloads the trending search list once per run and stores it. run does nothing while
 * CloudConfig.isAlwaysOff() is true; otherwise it picks one of two endpoints by whether the mcc
 * given to the constructor passes HotWordsManager.isUsMcc. fetchHotWords performs a GET and reads
 * the body with readStream. It hands the parsed list to HotWordDatabase.replaceAll with the
 * listener, saves the reply's update time in seconds through PrefSettingsModel, and reports the
 * outcome through HotWordsManager.reportResult.
 */
package com.drarivik.browser.data_manage.provider.trending_searches;

import com.drarivik.browser.CloudConfig;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class HotWordsFetcher implements Runnable {
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds (20 seconds each).
     */
    private final int timeoutMs = 20000;
    private final String yahooUrl = "https://syndication.site.yahoo.net/sapps/api/v1?appid=YOUR_APP_ID&type=cmbyoutube";
    private final String cmbUrl = "http://hotwords.example/yahoohot?mcc=";
    private RequestListener listener;
    private String mcc;

    public HotWordsFetcher(RequestListener listener, String mcc) {

        this.listener = listener;
        this.mcc = mcc;
    }

    /**
     * Copies the stream into memory 1024 bytes at a time and decodes it as UTF-8. On an
     * IOException it returns the empty string. The stream is closed on every path.
     */
    public static String readStream(InputStream is) {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        String strRecv = "";
        byte[] ba = null;
        try {
            int size;
            while ((size = is.read(buf)) != -1) {
                byteBuffer.write(buf, 0, size);
            }

            ba = byteBuffer.toByteArray();
            strRecv = new String(ba, "UTF-8");
            Logger.log("examplebrowser", "response = " + strRecv);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return strRecv;
    }

    /**
     * Action 1 is reported after a 200 reply whose JSON is handled, even when the reply's code is
     * not 0 and nothing is stored. Action 2 is reported for any other status or for an
     * IOException. A JSONException, a date parse failure or a non-numeric time skips both reports.
     * The connection is disconnected in every case.
     */
    public void fetchHotWords(String url) {
        URL uri = null;
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            Logger.log("HotWords", "getting hot words from url: " + url);
            uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(timeoutMs);
            urlConnection.setReadTimeout(timeoutMs);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                String response = readStream(inputStream);

                Logger.log("HotWords", "success response: " + responseCode);
                Logger.log("HotWords", "response: " + response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(HotWordsManager.isUsMcc(mcc)){
                        // Runs before the time is read, so the list is stored even if logs or
                        // pubTime turn out to be missing afterwards.
                        HotWordDatabase.replaceAll(HotWord.parseList(jsonObject), listener);
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        if(dataObject != null){
                            JSONObject logsObject = dataObject.getJSONObject("logs");
                            if(logsObject != null){
                                String pubTime = logsObject.getString("pubTime");

                                // The pattern uses dashes between all fields. Dividing getTime()
                                // by 1000 turns milliseconds into the whole seconds that are saved
                                // as the update time.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                                long lCc = sdf.parse(pubTime).getTime()/1000;

                                String lastUpdateTime = lCc+"";
                                PrefSettingsModel.getInstance().saveTrendingSearchUpdateTime(Long.parseLong(lastUpdateTime));
                            }
                        }
                    }else{
                        // Only a code of 0 stores the list and the "lasttime" value, which must be
                        // a decimal number for Long.parseLong.
                        if (jsonObject.getInt("code") == 0) {
                            HotWordDatabase.replaceAll(HotWord.parseList(jsonObject), listener);
                            String lastUpdateTime = jsonObject.getString("lasttime");
                            PrefSettingsModel.getInstance().saveTrendingSearchUpdateTime(Long.parseLong(lastUpdateTime));
                        }
                    }
                    HotWordsManager.reportResult(1, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                HotWordsManager.reportResult(2, 0);
                Logger.log("HotWords", "none success response: " + responseCode);
            }

        } catch (IOException e) {
            e.printStackTrace();
            HotWordsManager.reportResult(2, 0);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    public void run() {
        if (!CloudConfig.isAlwaysOff()) {
            if (HotWordsManager.isUsMcc(mcc)) {
                fetchHotWords(yahooUrl);
            } else {
                fetchHotWords(cmbUrl + mcc);
            }
        }
    }

}
