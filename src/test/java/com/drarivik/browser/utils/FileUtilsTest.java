/*
 * Checks how FileUtils sorts names, paths and mime types into category strings, which paths it
 * ignores, and how it zips files. The category tests only read return values, so they share no
 * state. The Robolectric runner supplies the MimeTypeMap singleton that the audio case extends.
 * The zip test writes its inputs into the per-test temporary folder through the write helper and
 * reads the archive back with java.util.zip.
 */
package com.drarivik.browser.utils;

import android.app.Application;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.MimeTypeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The file categories that the download, file-manager and stats screens switch on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileUtilsTest {
    /**
     * TemporaryFolder gives each test a fresh directory that JUnit deletes afterwards, so out.zip
     * from one test never leaks into another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void categoryComesFromTheExtensionOfANameOrPath() {
        // The upper-case "JPG" still gives "pic", so the extension match ignores case, and the
        // directories in front of the name do not affect the result.
        assertEquals("pic", FileUtils.getFileCategory("/sdcard/Download/Photo.JPG"));
        assertEquals("video", FileUtils.getFileCategory("clip.mp4"));
        assertEquals("apk", FileUtils.getFileCategory("game.apk"));
        // A trailing ".1" after the apk extension still leaves the name in the apk category.
        assertEquals("apk", FileUtils.getFileCategory("game.apk.1"));
        assertEquals("zip", FileUtils.getFileCategory("a.tar.rar"));
        assertEquals("doc", FileUtils.getFileCategory("notes.pdf"));
        assertEquals("offline_pages", FileUtils.getFileCategory("page.mht"));
        // Not in the app's own lists: the system's mime type for the extension decides.
        Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
        // The audio/ogg mapping registered just above is what lets this name reach the audio
        // category.
        assertEquals("audio", FileUtils.getFileCategory("song.ogg"));
    }

    @Test
    public void unknownMissingOrNullNamesAreOtherNeverNull() {
        // A name without a dot and a name with an unlisted extension both give "other".
        assertEquals("other", FileUtils.getFileCategory("README"));
        assertEquals("other", FileUtils.getFileCategory("data.qqq"));
        // A null name yields "other" rather than an exception. getCategoryByMime below answers
        // null with "" instead.
        assertEquals("other", FileUtils.getFileCategory(null));
        // The only dot belongs to a directory, so the file itself has no extension and lands in
        // "other".
        assertEquals("other", FileUtils.getFileCategory("dir.jpg/file"));
    }

    @Test
    public void mimeTypesMapToTheSameCategoriesAndEmptyForNone() {
        // The mime type image/webp lands in "pic", the same category a .JPG name gets above.
        assertEquals("pic", FileUtils.getCategoryByMime("image/webp"));
        assertEquals("apk", FileUtils.getCategoryByMime("application/vnd.android.package-archive"));
        assertEquals("zip", FileUtils.getCategoryByMime("application/zip"));
        assertEquals("doc", FileUtils.getCategoryByMime("application/pdf"));
        // An unrecognised mime type gives "other" but a null one gives "", so callers must tell
        // the two results apart.
        assertEquals("other", FileUtils.getCategoryByMime("application/x-unknown"));
        assertEquals("", FileUtils.getCategoryByMime(null));
    }

    @Test
    public void hiddenFilesAreIgnoredButNotFilesInHiddenFolders() {
        // A leading dot in the file name marks the path as ignored.
        assertTrue(FileUtils.isIgnoredPath("/sdcard/Download/.nomedia"));
        // A dot-named directory does not make the files inside it ignored, and matchesType still
        // classes those files by their extension.
        assertFalse(FileUtils.isIgnoredPath("/sdcard/.Download/photo.png"));
        assertTrue(FileUtils.matchesType("/sdcard/.Download/photo.png", "pic"));
        assertFalse(FileUtils.matchesType("/sdcard/.Download/photo.png", "video"));
    }

    @Test
    public void zipFilesStoresEachFileUnderItsNameAndFailsOnAMissingOne() throws IOException {
        File a = write("a.txt", "alpha");
        File b = write("b.log", "beta");
        File zip = new File(tmp.getRoot(), "out.zip");
        // On success zipFiles returns true and names each entry by the file's bare name, which the
        // getEntry("b.log") lookup below relies on.
        assertTrue(FileUtils.zipFiles(new File[] {a, b}, zip));
        ZipFile zf = new ZipFile(zip);
        try {
            ZipEntry entry = zf.getEntry("b.log");
            byte[] data = new byte[4];
            // "beta" is 4 bytes in UTF-8, so the 4-byte buffer holds the whole entry after a
            // single read.
            assertEquals(4, zf.getInputStream(entry).read(data));
            assertArrayEquals("beta".getBytes("UTF-8"), data);
            // The archive has exactly two entries, one for each input file.
            assertEquals(2, zf.size());
        } finally {
            zf.close();
        }
        // A missing input makes zipFiles return false instead of throwing, even though out.zip
        // already exists from the first call.
        assertFalse(FileUtils.zipFiles(new File[] {new File(tmp.getRoot(), "missing")}, zip));
    }

    /**
     * Creates the named file in the temporary folder and writes the text as UTF-8 bytes. newFile
     * fails if that name already exists there.
     */
    private File write(String name, String text) throws IOException {
        File f = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }
}
