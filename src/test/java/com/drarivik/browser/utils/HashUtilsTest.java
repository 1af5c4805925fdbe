/*
 * Checks that HashUtils returns the lower-case hex MD5 of a string and of a file's bytes, that
 * hashString agrees with md5, and that a missing file gives an empty string.
 */
package com.drarivik.browser.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Update and apk downloads are checked against the server's MD5; cache keys use the same digest. */
public class HashUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void textAndFileDigestsAreLowerCaseHexMd5() throws IOException {
        // The expected value is the well-known MD5 of "abc", written as 32 lower-case hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.md5("abc"));
        assertEquals(HashUtils.md5("abc"), HashUtils.hashString("abc"));
        File f = tmp.newFile("update.bin");
        FileOutputStream out = new FileOutputStream(f);
        out.write("abc".getBytes("UTF-8"));
        out.close();
        // The file holds the same three UTF-8 bytes, so its digest must equal the string's digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.md5(f));
        // For a file that does not exist, getFileMd5 returns "" rather than throwing.
        assertEquals("", HashUtils.getFileMd5(new File(tmp.getRoot(), "missing")));
    }
}
