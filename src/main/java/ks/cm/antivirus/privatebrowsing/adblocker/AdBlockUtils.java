/*
 * Static helpers for the ad blocker. They build random digit strings, look up the mobile country
 * code once, name and parse rule types, and choose the active rule type from a debug system
 * property or the cloud config value. They also fill rule file paths from that config's bitmask.
 * The MCC and the rule type are cached in static fields after their first lookup, so later changes
 * in config are not seen.
 */
package ks.cm.antivirus.privatebrowsing.adblocker;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.support.DeviceInfo;
import com.drarivik.browser.CloudConfig;
import com.drarivik.debug.DebugLog;

import java.util.Random;

import ks.cm.antivirus.privatebrowsing.adblocker.task.LoadAdFilterTask;

public class AdBlockUtils {

    /**
     * For random number generation
     */
    public static final String randomDigits(int digits) {
        // A new Random is made on each call, and zero or negative digits yield an empty string.
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            int idx = rnd.nextInt(9);
            sb.append(idx);
        }
        return sb.toString();
    }

    private static String cachedMcc = null;

    /**
     * The first result is cached. In debug builds a system property may supply it; otherwise the
     * device's MCC is turned into a decimal string.
     */
    public static final String getMcc(Context context) {

        if (cachedMcc != null) {
            return cachedMcc;
        }

        if (DebugLog.enabled) {
            cachedMcc = android.os.SystemProperties.get("debug.armorfly.mcc", ""); // for debug
        }

        if (cachedMcc == null || cachedMcc == "") {
            int mcc = DeviceInfo.getMcc(context);

            cachedMcc = "" + mcc;

        } else {
            DebugLog.log("Utils", "Got test mcc value :" + cachedMcc);
        }
        return cachedMcc;
    }

    public static enum RuleType {
        TYPE_TEST, TYPE_FAKE, TYPE_LOCAL, TYPE_MCC, TYPE_BASE,
        TYPE_FULL
    };

    /**
     * Each enum value maps to its lowercase short name; null maps to "invalid".
     */
    public static final String ruleTypeName(RuleType rt) {

        return RuleType.TYPE_TEST == rt ? "test"
                : RuleType.TYPE_FAKE == rt ? "fake"
                        : RuleType.TYPE_LOCAL == rt ? "local"
                                : RuleType.TYPE_MCC == rt ? "mcc"
                                        : RuleType.TYPE_BASE == rt ? "base" : RuleType.TYPE_FULL == rt ? "full"
                                                : "invalid";

    }

    private static RuleType cachedRuleType = null;

    /**
     * In debug builds a non-empty system property chooses the type, and names that do not parse
     * fall back to TYPE_LOCAL. Otherwise resolveRuleType decides from the cloud config.
     */
    public static final RuleType getRuleType() {
        if (cachedRuleType != null) {
            return cachedRuleType;
        }

        String ruleTypeString = null;
        if (DebugLog.enabled) {
            ruleTypeString = android.os.SystemProperties.get("debug.armorfly.active_rule", ""); // for debug
            if (ruleTypeString != null && !ruleTypeString.isEmpty()) {
                RuleType rt = parseRuleType(ruleTypeString);
                if (rt == null) {
                    rt = RuleType.TYPE_LOCAL;
                }
                cachedRuleType = rt;
                return cachedRuleType;
            }
        }

        cachedRuleType = resolveRuleType(ruleTypeString);
        return cachedRuleType;
    }

    /**
     * Returns null for any string not listed here, including null itself.
     */
    public static final RuleType parseRuleType(String sRuleType) {
        return "test".equals(sRuleType) ? RuleType.TYPE_TEST : "fake".equals(sRuleType) ? RuleType.TYPE_FAKE
                : "local".equals(sRuleType) ? RuleType.TYPE_LOCAL : "mcc".equals(sRuleType) ? RuleType.TYPE_MCC
                        : "full".equals(sRuleType) ? RuleType.TYPE_FULL : null;
    }

    /**
     * Treats the cloud rule as a bitmask. For rule 5 (binary 101), slot 0 gets the local path and
     * slot 2 the MCC path, and slot 1 is left as it was. The array needs at least three slots.
     */
    public static void fillRuleSources(String[] resultArray) {
        final int rule = CloudConfig.getInstance().getAdblockRule();
        if ((rule & 1) > 0) {
            resultArray[0] = LoadAdFilterTask.getRulePath(RuleType.TYPE_LOCAL);
        }
        if (((rule >> 1) & 1) > 0) {
            resultArray[1] = LoadAdFilterTask.getRulePath(RuleType.TYPE_BASE);
        }
        if (((rule >> 2) & 1) > 0) {
            resultArray[2] = LoadAdFilterTask.getRulePath(RuleType.TYPE_MCC);
        }

        return;
    }

    /**
     * With an empty name the cloud rule decides: 0 gives FAKE, 1 gives LOCAL, any other
     * non-negative value such as 6 gives FULL, and a negative value keeps LOCAL. A non-empty name
     * is parsed instead and may yield null.
     */
    private static RuleType resolveRuleType(String sRuleType) {
        RuleType result = RuleType.TYPE_LOCAL;

        if (TextUtils.isEmpty(sRuleType)) {
            final int rule = CloudConfig.getInstance().getAdblockRule();
            if (rule >= 0) {
                result = rule == 0 ? RuleType.TYPE_FAKE : rule == 1 ? RuleType.TYPE_LOCAL : RuleType.TYPE_FULL;
            }
        } else {
            result = parseRuleType(sRuleType);
        }

        return result;
    }
}
