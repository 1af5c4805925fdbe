package com.drarivik.browser.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.drarivik.browser.BrowserEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The behaviour log's upload encryption (DES, keyed by a key id the upload names) and the
 * device's unique number (UDN) for the user id.
 */
public class AppUtils {

    /** A DES key and the id under which the upload names it. */
    public static class KeyInfo {
        public final String keyId;
        public final String key;

        public KeyInfo(String keyId, String key) {
            this.keyId = keyId;
            this.key = key;
        }
    }

    /**
     * The log service's key table is not part of the tree: this single key serves uploads to the
     * stand-in log server, which keeps them as sent.
     */
    private static final KeyInfo[] KEYS = {new KeyInfo("0001", "logkey01")};

    public static String getDefaultKeyId() {
        return KEYS[0].keyId;
    }

    /** The key of this id, or null when there is none. */
    public static KeyInfo getKeyInfo(String keyId) {
        for (KeyInfo info : KEYS) {
            if (info.keyId.equals(keyId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * DES (ECB, PKCS5 padding) of everything read from in, written to out with the first eight
     * bytes of key. out is not closed. False on a bad key or an I/O error.
     */
    public static boolean encrypt(String key, InputStream in, OutputStream out) {
        try {
            SecretKey secret = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                byte[] part = cipher.update(buf, 0, n);
                if (part != null) {
                    out.write(part);
                }
            }
            out.write(cipher.doFinal());
            return true;
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            Logger.w("AppUtils", "encrypt failed: " + e);
            return false;
        }
    }

    /** The device's ANDROID_ID, or "" when it cannot be read. */
    public static String getRawUdn() {
        Context context = BrowserEngine.getAppContext();
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The UDN as sent: the MD5 of the raw one, or "" for an empty one. */
    public static String encodeUdn(String rawUdn) {
        return TextUtils.isEmpty(rawUdn) ? "" : HashUtils.md5(rawUdn);
    }
}
