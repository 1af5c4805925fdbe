/*
 * Computes MD5 digests of byte arrays, of strings taken as UTF-8 bytes and of file content read in
 * chunks, and turns each 16-byte digest into hex through toHex. Every call makes its own
 * MessageDigest, so no digest state is shared between calls or threads. The hash, hashString and
 * getFileMd5 methods only forward to md5.
 */
package com.drarivik.browser.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits (cache keys, file names, request signs and file checks).
 */
public class HashUtils {

    /**
     * A new digest on each call keeps one caller's bytes out of another's result; MD5 is required
     * on every Java platform, so the unchecked exception stands in for a case that does not occur.
     */
    private static MessageDigest newMd5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Each byte gives two digits, high nibble first; the mask drops sign extension, so
            // byte 0xFF (-1) gives 15 and 15, "ff", and 0x0A keeps its leading zero as "0a".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    public static String hashBytes(byte[] data) {
        return toHex(newMd5().digest(data));
    }

    /** MD5 of the UTF-8 bytes of s. */
    public static String md5(String s) {
        try {
            return hashBytes(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hash(String s) {
        return md5(s);
    }

    public static String hashString(String s) {
        return md5(s);
    }

    /** MD5 of the file's content, or "" when it cannot be read. */
    public static String md5(File file) {
        MessageDigest md = newMd5();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            // Memory stays at one 8 KB buffer whatever the file size; read returns -1 at the end
            // of the file, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return toHex(md.digest());
        } catch (IOException e) {
            // A missing or unreadable file gives "" instead of an exception, so a caller comparing
            // it with an expected digest sees a mismatch.
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static String getFileMd5(File file) {
        return md5(file);
    }
}
