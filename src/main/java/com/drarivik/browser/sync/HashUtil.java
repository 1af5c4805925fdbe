package com.drarivik.browser.sync;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of binary data.
 */
public class HashUtil {
    /** The MD5 digest (16 bytes) of data. */
    public static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
