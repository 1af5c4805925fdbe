/*
 * Provides runtime-permission helpers: numeric group and permission ids, a lookup from permission
 * names to those ids that is built once at class load, and a list of mandatory permissions.
 * getNotGrantedPermissions filters a list of permission names down to the ones the app does not
 * currently hold, using the support library's PermissionChecker, and logs the result when debug
 * logging is on.
 */
package ks.cm.antivirus.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.alterel.security.util.MiuiCommonHelper;
import com.drarivik.debug.DebugLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

// runtime permission util
public final class PermissionManager {

    private static boolean initialized = false;
    private static int lastResult = -1;
    private static int[] lastStatuses = null;
    private static int[] pendingStatuses = null;

    // permission group
    public static int groupDefault = 0;
    /**
     * The group ids and the permission ids share the same numeric range, so 1 means contacts group
     * or READ_CONTACTS depending on which map layout was built.
     */
    public static int groupContacts = 1;
    public static int groupLocation = 2;
    public static int groupPhone = 3;
    public static int groupSms = 4;
    public static int groupStorage = 5;

    public static int permCamera = 0;
    public static int permReadContacts = 1;
    public static int permReadCallLog = 2;
    public static int permReadPhoneState = 3;
    public static int permCallPhone = 4;
    public static int permReadSms = 5;
    public static int permStorage = 6;
    public static int permLocation = 7;
    public static int permProcessOutgoingCalls = 8;

    private static ArrayMap<Integer, String[]> groupPermissions = new ArrayMap<>(5);

    // permission to group mapping
    private static ArrayMap<String, Integer> permissionToGroup;
    static {
        // The layout is fixed once, when the class loads. On MIUI the keys are individual
        // permission names; elsewhere they are permission-group names.
        if(!MiuiCommonHelper.isMiui()) {
            permissionToGroup = new ArrayMap<>(9);
            permissionToGroup.put(Manifest.permission_group.CONTACTS, groupContacts);
            permissionToGroup.put(Manifest.permission_group.LOCATION, groupLocation);
            permissionToGroup.put(Manifest.permission_group.PHONE, groupPhone);
            permissionToGroup.put(Manifest.permission_group.SMS, groupSms);
            permissionToGroup.put(Manifest.permission_group.STORAGE, groupStorage);
        } else {
            // on MIUI, map the individual permissions
            permissionToGroup = new ArrayMap<>();
            permissionToGroup.put(Manifest.permission.CAMERA, permCamera);
            permissionToGroup.put(Manifest.permission.READ_CONTACTS, permReadContacts);
            permissionToGroup.put(Manifest.permission.READ_CALL_LOG, permReadCallLog);
            permissionToGroup.put(Manifest.permission.READ_PHONE_STATE, permReadPhoneState);
            permissionToGroup.put(Manifest.permission.CALL_PHONE, permCallPhone);
            permissionToGroup.put(Manifest.permission.READ_SMS, permReadSms);
            permissionToGroup.put(Manifest.permission.READ_EXTERNAL_STORAGE, permStorage);
            // Several permissions share one id: both storage permissions map to permStorage, and
            // both location permissions map to permLocation.
            permissionToGroup.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, permStorage);
            permissionToGroup.put(Manifest.permission.ACCESS_COARSE_LOCATION, permLocation);
            permissionToGroup.put(Manifest.permission.ACCESS_FINE_LOCATION, permLocation);
            permissionToGroup.put(Manifest.permission.PROCESS_OUTGOING_CALLS, permProcessOutgoingCalls);
        }
    }

    // mandatory permissions
    public static String[] requiredPermissions = new String[] {
            Manifest.permission.READ_CONTACTS,
    };

    /**
     * Permission state
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PERMISSION_STATUS {
    }

    /**
     * Permission grant mode
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface GRANT_MODE {
    }

    /**
     * Permission grant guide mode
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PERMISSION_GUIDE_MODE {
    }

    /**
     * Get a list of not granted permissions given a list of permissions
     *
     * @param context
     * @param permissions
     * @return not granted permissions array
     */
    @NonNull
    public static String[] getNotGrantedPermissions(@NonNull Context context, @NonNull String... permissions) {
        // Null or empty names are skipped and not reported as missing.
        ArrayList<String> notGrantedPermission = new ArrayList<>(permissions.length);
        for (int i = 0; i < permissions.length; i++) {
            if(TextUtils.isEmpty(permissions[i])) {
                continue;
            }
            // Below API 16, READ_EXTERNAL_STORAGE is left out of the check entirely, so it never
            // appears in the result on those versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (DebugLog.enabled) {
                    Log.d("PermissionMgr", "No need to check READ_EXTERNAL_STORAGE under api 16");
                }
                continue;
            }
            boolean isGranted = false;
            // Any result other than PERMISSION_GRANTED counts as not granted, and so does a
            // SecurityException from the check. For example, if only CAMERA is held, input
            // (READ_CONTACTS, "", CAMERA) returns [READ_CONTACTS].
            try {
                isGranted = PermissionChecker.checkSelfPermission(context, permissions[i]) == PackageManager.PERMISSION_GRANTED;
            } catch (SecurityException e) {
                // handled as permission not granted
            }
            if (!isGranted) {
                notGrantedPermission.add(permissions[i]);
            }
        }

        if (DebugLog.enabled) {
            if (notGrantedPermission.size() > 0) {
                StringBuilder sb = new StringBuilder("not granted permissions\n");
                for (int i = 0; i < notGrantedPermission.size(); i++) {
                    sb.append("  ").append(notGrantedPermission.get(i)).append(",");
                }
                Log.d("PermissionMgr", sb.toString());
            }
        }
        // The result keeps input order and any duplicates. It is an empty array when every checked
        // permission is held.
        return notGrantedPermission.toArray(new String[notGrantedPermission.size()]);
    }

    public interface OnPollingResult {
    }

}
