/*
 * Builds the ad blocker's rules for the type AdBlockUtils picks, on a background thread started by
 * load. loadRules clears that type's matcher and filter store and refills them from each rule zip
 * on disk. parseZip and addRule send each line either to the store, as a cosmetic filter, or to
 * the matcher, as a request filter. All filling happens under AdBlockMatcher's write lock. The
 * same matcher and store then go to AdblockUpdateTask's download callback, and the update starts
 * at once if any file was missing or unreadable.
 */
package ks.cm.antivirus.privatebrowsing.adblocker.task;

import com.drarivik.browser.KApplication;
import com.drarivik.debug.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ks.cm.antivirus.privatebrowsing.adblock.AdBlockMatcher;
import ks.cm.antivirus.privatebrowsing.adblocker.AdBlockUtils;
import ks.cm.antivirus.privatebrowsing.adblocker.AdBlockUtils.RuleType;
import ks.cm.antivirus.privatebrowsing.adblocker.cache.FilterStore;
import ks.cm.antivirus.privatebrowsing.adblocker.filter.CosmeticFilter;
import ks.cm.antivirus.privatebrowsing.adblocker.filter.RequestFilter;
import ks.cm.antivirus.privatebrowsing.adblocker.matcher.IMatcher;
import ks.cm.antivirus.privatebrowsing.adblocker.matcher.MatcherRegistry;

/**
 * Loads the rule files of the active rule type into its matcher (request rules) and its filter
 * store (element hiding rules), then starts AdblockUpdateTask, whose files are added as they
 * arrive. Rule files are zips of Adblock Plus lists.
 */
public class LoadAdFilterTask {
    private static final String TAG = LoadAdFilterTask.class.getSimpleName();

    /**
     * domains#tag(attr=value)  domains##selector  domains#@#selector (exception)
     */
    private static final Pattern ELEMHIDE_PATTERN = Pattern.compile(
            "^([^/*|@\"!]*?)#(@)?(?:([\\w\\-]+|\\*)((?:\\([\\w\\-]+(?:[$^*]?=[^()\"]*)?\\))*)|#([^{}]+))$");

    public interface LoadCallback {
        void onFilterLoaded(RuleType ruleType);

        void onFilterLoadFailed(RuleType ruleType, Exception error);
    }

    private static LoadAdFilterTask instance;

    /**
     * Creates one shared task on first use; synchronized so that threads making the first call at
     * the same time all get the same object.
     */
    public static synchronized LoadAdFilterTask getInstance() {
        if (instance == null) {
            instance = new LoadAdFilterTask();
        }
        return instance;
    }

    /**
     * The path is the app's files folder, then "/adblock_rule_", the type's name from
     * AdBlockUtils.ruleTypeName, then ".zip.download".
     */
    public static String getRulePath(RuleType type) {
        return KApplication.getInstance().getApplicationContext().getFilesDir() + "/adblock_rule_"
                + AdBlockUtils.ruleTypeName(type) + ".zip.download";
    }

    /**
     * Returns at once. The callback runs on the worker thread and gets exactly one call:
     * onFilterLoadFailed if anything is thrown out of loadRules, otherwise onFilterLoaded.
     */
    public void load(final LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RuleType type = AdBlockUtils.getRuleType();
                try {
                    loadRules(type);
                } catch (Exception e) {
                    DebugLog.log(TAG, "load rules fail: " + e);
                    callback.onFilterLoadFailed(type, e);
                    return;
                }
                callback.onFilterLoaded(type);
            }
        }, TAG).start();
    }

    private void loadRules(final RuleType type) throws IOException {
        MatcherRegistry.setDefaultType(type);
        FilterStore.setDefaultType(type);
        final IMatcher matcher = MatcherRegistry.getInstance(type).getMatcher();
        final FilterStore store = FilterStore.forType(type);

        // sources[i] goes with sourceTypes[i]. TYPE_LOCAL fills only slot 0, TYPE_FULL lets
        // fillRuleSources fill the slots, and any other type leaves all three null, so nothing is
        // loaded and no update is registered.
        String[] sources = new String[3];
        RuleType[] sourceTypes = {RuleType.TYPE_LOCAL, RuleType.TYPE_BASE, RuleType.TYPE_MCC};
        if (type == RuleType.TYPE_LOCAL) {
            sources[0] = getRulePath(RuleType.TYPE_LOCAL);
        } else if (type == RuleType.TYPE_FULL) {
            AdBlockUtils.fillRuleSources(sources);
        }

        boolean missing = false;
        // The write lock covers the clearing and all parsing, so no holder of the read lock sees
        // the rules emptied or half filled.
        AdBlockMatcher.lock.writeLock().lock();
        try {
            // Clearing first makes a reload replace the earlier rules instead of adding them a
            // second time.
            matcher.clear();
            store.clear();
            for (String path : sources) {
                if (path == null) {
                    continue;
                }
                File file = new File(path);
                // A file that is absent or unreadable is skipped and only sets missing; the other
                // files still load.
                if (!file.exists()) {
                    missing = true;
                    continue;
                }
                try (InputStream in = new FileInputStream(file)) {
                    parseZip(in, matcher, store);
                } catch (IOException e) {
                    DebugLog.log(TAG, "rule file " + path + " unreadable: " + e);
                    missing = true;
                }
            }
        } finally {
            AdBlockMatcher.lock.writeLock().unlock();
        }

        AdblockUpdateTask updateTask = AdblockUpdateTask.getInstance();
        updateTask.setDownloadCallback(new AdblockFileDownloader.DownloadCallback() {
            @Override
            public boolean onRuleFileReady(RuleType ruleType, boolean updated, InputStream stream) {
                // An unchanged file is already loaded, so nothing is parsed and true is returned.
                if (!updated) {
                    return true;
                }
                AdBlockMatcher.lock.writeLock().lock();
                try {
                    // The download is parsed into the live matcher and store without clearing
                    // them, so its rules are added to those already loaded.
                    parseZip(stream, matcher, store);
                    return true;
                } catch (IOException e) {
                    DebugLog.log(TAG, "rule file " + AdBlockUtils.ruleTypeName(ruleType) + " unreadable: " + e);
                    return false;
                } finally {
                    AdBlockMatcher.lock.writeLock().unlock();
                }
            }

            @Override
            public void onError(RuleType ruleType, int code) {
                DebugLog.log(TAG, "rule update " + AdBlockUtils.ruleTypeName(ruleType) + " error " + code);
            }
        });
        for (int i = 0; i < sources.length; i++) {
            if (sources[i] != null) {
                updateTask.addRule(sourceTypes[i]);
            }
        }
        // With a rule file missing or unreadable there is nothing to block with yet, so the update does not wait
        // for the normal interval.
        updateTask.start(missing ? AdblockUpdateTask.UpdateMode.UPDATE_MODE_EMERGECY
                : AdblockUpdateTask.UpdateMode.UPDATE_MODE_NORMAL);
    }

    /**
     * Reads every entry of the zip as a rule list. The stream is left open.
     */
    static void parseZip(InputStream in, IMatcher matcher, FilterStore store) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                continue;
            }
            // ZipInputStream signals end of data at the end of each entry, so the reader stops
            // there and the loop moves on to the next entry. The reader is not closed, because
            // closing it would close the zip and the caller's stream.
            BufferedReader reader = new BufferedReader(new InputStreamReader(zip, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                addRule(line.trim(), matcher, store);
            }
        }
    }

    static void addRule(String text, IMatcher matcher, FilterStore store) {
        // parseZip has already trimmed the line; empty lines, "!" comments and the "[Adblock"
        // header add nothing.
        if (text.length() == 0 || text.charAt(0) == '!' || text.startsWith("[Adblock")) {
            return;
        }
        // In ELEMHIDE_PATTERN, group 1 holds the domains, group 2 is "@" for an exception, groups
        // 3 and 4 hold a tag (or "*") and its bracketed attributes, and group 5 holds a selector
        // after "##". For "example.com##.ad", group 1 is "example.com", group 5 is ".ad" and the
        // rest are null. Any other line is tried as a request rule, and a null from either factory
        // is dropped.
        Matcher m = ELEMHIDE_PATTERN.matcher(text);
        if (m.matches()) {
            CosmeticFilter filter = CosmeticFilter.create(text, m.group(1), m.group(2), m.group(3),
                    m.group(4), m.group(5));
            if (filter != null) {
                store.add(filter);
            }
        } else {
            RequestFilter filter = RequestFilter.parse(text);
            if (filter != null) {
                matcher.add(filter);
            }
        }
    }
}
