package com.drarivik.safe;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the outside URL-reputation service (a cloud safe-browsing client). It judges URLs
 * by host from a local list, the asset safe_browsing_list.txt, with lines "verdict host" where the
 * verdict is safe, unsafe, malicious or shopping; a host also covers its subdomains. Results go to
 * the registered listeners as (listener, id, url, level, options); a page's check (getSafeCode)
 * answers on the main thread.
 */
public class SafeService {
    /** Levels, the fourth listener argument and the value of checkUrl. */
    public static final int LEVEL_UNCHECKED = 0;
    public static final int LEVEL_UNKNOWN = 1;
    public static final int LEVEL_NORMAL = 2;
    public static final int LEVEL_SAFE = 3;
    public static final int LEVEL_UNSAFE = 4;
    public static final int LEVEL_MALICIOUS = 5;

    /** Option bits, the fifth listener argument. */
    public static final int OPTION_SHOPPING = 1;

    public static final String LIST_ASSET = "safe_browsing_list.txt";

    public interface PhishingUrlListener {
        void onPhishingUrlChecked(PhishingUrlListener listener, int id, String url, int level, int options);
    }

    private static SafeService instance;

    public static synchronized SafeService getInstance() {
        if (instance == null) {
            instance = new SafeService();
        }
        return instance;
    }

    private final List<PhishingUrlListener> listeners = new CopyOnWriteArrayList<PhishingUrlListener>();
    private Map<String, Integer> levels;
    private final HashSet<String> shoppingHosts = new HashSet<String>();
    private final HashSet<String> allowedHosts = new HashSet<String>();
    private final HashMap<String, Integer> idsByHost = new HashMap<String, Integer>();
    private int nextId = 1;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static boolean isSafeLevel(int level) {
        return level == LEVEL_SAFE;
    }

    public static boolean isSafe(int level) {
        return level == LEVEL_SAFE;
    }

    public static boolean isSafeResult(int level) {
        return level == LEVEL_SAFE;
    }

    public static boolean isTrusted(int level) {
        return level == LEVEL_SAFE;
    }

    public static boolean isNormal(int level) {
        return level == LEVEL_UNCHECKED || level == LEVEL_UNKNOWN || level == LEVEL_NORMAL;
    }

    public static boolean isUncheckedResult(int level) {
        return level == LEVEL_UNCHECKED || level == LEVEL_UNKNOWN;
    }

    public static boolean isKnownState(int level) {
        return level >= LEVEL_NORMAL && level <= LEVEL_MALICIOUS;
    }

    public static boolean isUnsafe(int level) {
        return level == LEVEL_UNSAFE;
    }

    public static boolean isWarning(int level) {
        return level == LEVEL_UNSAFE;
    }

    public static boolean isWarningLevel(int level) {
        return level == LEVEL_UNSAFE;
    }

    public static boolean isMalicious(int level) {
        return level == LEVEL_MALICIOUS;
    }

    public static boolean isDangerous(int level) {
        return level == LEVEL_MALICIOUS;
    }

    public static boolean isDangerResult(int level) {
        return level == LEVEL_MALICIOUS || level == LEVEL_UNSAFE;
    }

    public static boolean isShoppingSite(int options) {
        return (options & OPTION_SHOPPING) != 0;
    }

    public void register(PhishingUrlListener listener) {
        addPhishingUrlListener(listener);
    }

    public void addPhishingUrlListener(PhishingUrlListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeCallback(PhishingUrlListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts the check of a page's URL and returns the check's id, which the tab keeps; the
     * listeners hear the result under that id on the main thread, after the caller has kept it.
     * A null or hostless URL gets an id that no result carries.
     */
    public int getSafeCode(final String url) {
        final int id;
        synchronized (idsByHost) {
            id = nextId++;
        }
        if (hostOf(url) != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkUrl(id, url);
                }
            });
        }
        return id;
    }

    /**
     * The level of the URL, without telling the listeners. A null or hostless URL is unknown.
     */
    int levelOf(String url) {
        String host = hostOf(url);
        if (host == null) {
            return LEVEL_UNKNOWN;
        }
        Integer level = lookup(loadLevels(), host);
        if (level == null) {
            return LEVEL_NORMAL;
        }
        if ((level == LEVEL_UNSAFE || level == LEVEL_MALICIOUS) && isAllowed(url)) {
            return LEVEL_NORMAL;
        }
        return level;
    }

    /**
     * Judges the URL for the page with the given id and tells every listener. Returns the level.
     */
    public int checkUrl(int id, String url) {
        String host = hostOf(url);
        if (host != null) {
            synchronized (idsByHost) {
                idsByHost.put(host, id);
            }
        }
        int level = levelOf(url);
        int options = host != null && lookup(shoppingHosts, host) ? OPTION_SHOPPING : 0;
        notifyListeners(id, url, level, options);
        return level;
    }

    /**
     * Reports the URL as unsafe (an invalid certificate) to the listeners, under the id it was
     * last checked with.
     */
    public void reportUnsafe(String url) {
        String host = hostOf(url);
        Integer id = null;
        if (host != null) {
            synchronized (idsByHost) {
                id = idsByHost.get(host);
            }
        }
        notifyListeners(id == null ? 0 : id, url, LEVEL_UNSAFE, 0);
    }

    private void notifyListeners(int id, String url, int level, int options) {
        for (PhishingUrlListener listener : listeners) {
            listener.onPhishingUrlChecked(listener, id, url, level, options);
        }
    }

    public void ignoreUrl(String url, int type) {
        allow(url);
    }

    public void allowMaliciousUrl(String url, int type) {
        allow(url);
    }

    public void allowUnsafeUrl(String url, int type) {
        allow(url);
    }

    public boolean isAllowed(String url) {
        String host = hostOf(url);
        synchronized (allowedHosts) {
            return host != null && allowedHosts.contains(host);
        }
    }

    private void allow(String url) {
        String host = hostOf(url);
        if (host != null) {
            synchronized (allowedHosts) {
                allowedHosts.add(host);
            }
        }
    }

    private static String hostOf(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String host = Uri.parse(url).getHost();
        return TextUtils.isEmpty(host) ? null : host.toLowerCase();
    }

    private static Integer lookup(Map<String, Integer> map, String host) {
        for (String h = host; h != null; ) {
            Integer value = map.get(h);
            if (value != null) {
                return value;
            }
            int dot = h.indexOf('.');
            h = dot < 0 ? null : h.substring(dot + 1);
        }
        return null;
    }

    private static boolean lookup(HashSet<String> set, String host) {
        for (String h = host; h != null; ) {
            if (set.contains(h)) {
                return true;
            }
            int dot = h.indexOf('.');
            h = dot < 0 ? null : h.substring(dot + 1);
        }
        return false;
    }

    /**
     * Reads the list once. A missing list judges every URL normal.
     */
    synchronized Map<String, Integer> loadLevels() {
        if (levels != null) {
            return levels;
        }
        levels = new HashMap<String, Integer>();
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return levels;
        }
        try {
            InputStream in = app.getAssets().open(LIST_ASSET);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().toLowerCase().split("\\s+");
                if (parts.length != 2 || parts[0].startsWith("#")) {
                    continue;
                }
                if ("safe".equals(parts[0])) {
                    levels.put(parts[1], LEVEL_SAFE);
                } else if ("unsafe".equals(parts[0])) {
                    levels.put(parts[1], LEVEL_UNSAFE);
                } else if ("malicious".equals(parts[0])) {
                    levels.put(parts[1], LEVEL_MALICIOUS);
                } else if ("shopping".equals(parts[0])) {
                    shoppingHosts.add(parts[1]);
                }
            }
            reader.close();
        } catch (Exception e) {
            // no list: nothing is flagged
        }
        return levels;
    }
}
