package com.drarivik.browser.utils;

/**
 * The file decryptor of the app's native library. The library is not part of the tree and is
 * never loaded, so a call fails with UnsatisfiedLinkError (NativeFileDecryptor turns that into -1).
 */
public class NativeCodec {
    public static native int decryptFile(String src, String dest, int keyType);
}
