/*
 * Loads two JavaScript snippets from the app's bundled assets into public strings, once, when the
 * single instance is first requested. The constructor takes its Context from the browser
 * activity's main controller before reading both assets, so that controller must exist on the
 * first call to getInstance.
 */
package ks.cm.antivirus.privatebrowsing.adblockdb;

import android.content.Context;

import com.drarivik.browser.screen.BrowserActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AdblockScriptLoader {
    private Context context;

    private static AdblockScriptLoader instance = null;
    public String addCustomAdScript;
    public String hideCustomAdScript;

    private AdblockScriptLoader() {
        // The context has to be set first, because readAsset opens the assets through it.
        this.context = BrowserActivity.getInstance().getMainController().getContext();
        addCustomAdScript = readAsset("add_custom_ad.js");
        hideCustomAdScript = readAsset("hide_custom_ad.js");
    }

    /**
     * Joins lines with "\n" between them and none after the last, so input "a\r\nb\n" gives "a\nb"
     * and an empty stream gives "".
     */
    private String readStream(InputStream stream) throws IOException {
        final BufferedReader r = new BufferedReader(new InputStreamReader(stream));
        final StringBuilder total = new StringBuilder();
        Boolean firstLine = true;
        String line = null;
        while ((line = r.readLine()) != null) {
            if (firstLine) {
                total.append(line);
                firstLine = false;
            } else {
                total.append("\n").append(line);
            }
        }
        r.close();
        return total.toString();
    }

    /**
     * On any exception while opening or reading, result is never assigned, so the caller gets
     * null.
     */
    private String readAsset(String fileName) {
        String result = null;
        InputStream instream = null;
        try {
            instream = context.getAssets().open(fileName);
            result = readStream(instream);
            if (instream != null) {
                instream.close();
            }
        } catch (Exception e) {

        }
        return result;
     }
    /**
     * Synchronized so that concurrent first calls still build only one loader.
     */
    public static synchronized AdblockScriptLoader getInstance() {
        if (instance == null) {
            instance = new AdblockScriptLoader();
        }
        return instance;
    }
}
