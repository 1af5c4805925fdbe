package com.drarivik.browser.sync;

import java.nio.charset.Charset;

/**
 * The wire form of the web UI's raw socket exchange: the page's text goes out as UTF-8 bytes and
 * the reply comes back to the page as UTF-8 text.
 */
public class SyncCodec {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static byte[] encode(byte[] data) {
        return data;
    }

    public static String decode(byte[] data) {
        return new String(data, UTF8);
    }
}
