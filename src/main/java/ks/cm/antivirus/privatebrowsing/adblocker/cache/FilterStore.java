/*
 * Keeps parsed ad block filters in one of three singletons, each tied to a rule type, and finds
 * the selectors that apply to a domain. add sorts filters of type 4 into exception lists grouped
 * by selector and stores the others under random 12-digit keys, skipping any text it has already
 * seen. findMatching walks the stored filters and keeps those whose domains match, except where an
 * exception for the same selector also matches the domain.
 */
package ks.cm.antivirus.privatebrowsing.adblocker.cache;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.drarivik.debug.DebugLog;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Map;

import ks.cm.antivirus.privatebrowsing.adblocker.AdBlockUtils;
import ks.cm.antivirus.privatebrowsing.adblocker.AdBlockUtils.RuleType;
import ks.cm.antivirus.privatebrowsing.adblocker.filter.CosmeticFilter;
import ks.cm.antivirus.privatebrowsing.adblocker.filter.ElemHideFilter;
import ks.cm.antivirus.privatebrowsing.adblocker.filter.Filter;

public class FilterStore {

    private FilterStore() {

    }

    /**
     * Returns the store for the default type, which stays TYPE_FULL until setDefaultType changes
     * it.
     */
    public static FilterStore getInstance() {
        return forType(Instances.defaultType);
    }

    /**
     * Holder class, so the stores are built on first use. The fullStore monitor also guards
     * defaultType.
     */
    private static class Instances {
        private static final FilterStore fakeStore = new FilterStore();
        private static final FilterStore localStore = new FilterStore();
        private static final FilterStore fullStore = new FilterStore();
        private static AdBlockUtils.RuleType defaultType = AdBlockUtils.RuleType.TYPE_FULL;
    }

    public static void setDefaultType(RuleType type) {
        synchronized (Instances.fullStore) {
            Instances.defaultType = type;
        }
    }

    /**
     * Only FAKE, LOCAL and FULL have stores. TEST, MCC, BASE or null throw
     * InvalidParameterException.
     */
    public static FilterStore forType(RuleType type) {
        synchronized (Instances.fullStore) {
            if (RuleType.TYPE_FAKE == type) {
                return Instances.fakeStore;
            } else if (RuleType.TYPE_LOCAL == type) {
                return Instances.localStore;
            } else if (RuleType.TYPE_FULL == type) {
                return Instances.fullStore;
            }
        }
        throw new InvalidParameterException("No instance for rule type:" + type);
    }

    /**
     * Non-exception filters, each under a random 12-digit key.
     */
    private final ArrayMap<String, Filter> filtersByKey = new ArrayMap<String, Filter>();
    /**
     * Maps filter text to its key, so the same rule text is stored only once.
     */
    private final ArrayMap<String, String> keysByName = new ArrayMap<String, String>();
    /**
     * Texts of exception filters already added, used to skip duplicates.
     */
    private final ArrayMap<String, Boolean> seenExceptions = new ArrayMap<String, Boolean>();
    /**
     * Exception filters grouped by the selector they exempt.
     */
    private final ArrayMap<String, ArrayList<Filter>> filtersByDomain = new ArrayMap<String, ArrayList<Filter>>();

    /**
     * Every stored filter is cast to CosmeticFilter. With skipGeneric, filters with no domain map,
     * or with a true entry for the empty domain, are skipped. It returns null rather than an empty
     * list when nothing matches.
     */
    public ArrayList<String> findMatching(String domain, boolean skipGeneric) {
        final ArrayMap<String, Filter> filtersByKey = this.filtersByKey;
        ArrayList<String> selectors = null;

        for (Map.Entry<String, Filter> entry : filtersByKey.entrySet()) {
            CosmeticFilter f = (CosmeticFilter) entry.getValue();

            if (skipGeneric && (f.getDomains() == null || f.getDomains() != null
                    && f.getDomains().containsKey("") && f.getDomains().get("")))
                continue;

            if (f.matchesDomain(domain, null) && null == matchException(f, domain)) {
                if (null == selectors) {
                    selectors = new ArrayList<String>();
                }
                if (DebugLog.enabled) {
                    Log.d("adblock-rulf", "" + f);
                }
                selectors.add(f.getSelector());
            }
        }

        return selectors;
    }

    /**
     * Walks the selector's exceptions from last added to first and returns the first whose domains
     * match. It returns null when there is no such exception or item is null.
     */
    public ElemHideFilter matchException(Filter item, String domain) {
        if (item != null) {
            ArrayList<Filter> filters = filtersByDomain.get(((CosmeticFilter) item).getSelector());
            if (filters == null) {
                return null;
            }
            for (int i = filters.size() - 1; i >= 0; i--) {
                ElemHideFilter f = (ElemHideFilter) filters.get(i);
                if (f.matchesDomain(domain, null)) {
                    return f;
                }
            }
        }
        return null;
    }

    public void add(Filter item) {

        // Type 4 is handled as an ElemHideFilter exception; any other type goes into the keyed
        // map.
        if (item.getType() == 4) {
            if (!seenExceptions.containsKey(item.getText())) {
                ElemHideFilter filter = (ElemHideFilter) item;
                String key = filter.getSelector();
                if (!filtersByDomain.containsKey(key)) {
                    filtersByDomain.put(key, new ArrayList<Filter>());
                }
                filtersByDomain.get(key).add(item);
                seenExceptions.put(item.getText(), true);
            }
        } else {

            if (!keysByName.containsKey(item.getText())) {
                String key;
                // Draws keys until one is unused, so two filters never share a key.
                do {
                    key = AdBlockUtils.randomDigits(12);
                } while (filtersByKey.containsKey(key));
                filtersByKey.put(key, item);
                keysByName.put(item.getText(), key);
            }
        }
    }

    /**
     * Empties all four maps, leaving the store as it was when built.
     */
    public void clear() {
        filtersByKey.clear();
        keysByName.clear();
        seenExceptions.clear();
        filtersByDomain.clear();
    }
}
