/*
 * Calls FileManager directly on files in AlbumStorage's storage dir. Its Rx results are read with
 * toBlocking, so each call completes before the checks. Stats are compared with a snapshot taken
 * before the writes, so files already in the folder don't change the outcome.
 */
package com.drarivik.toolkit.filesmanager.data;

import com.drarivik.browser.TestKApplication;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The file manager's data: the download folders are scanned by category into counts and sizes,
 * and files are renamed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class FileManagerTest {

    private static File write(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    @Test
    public void categoriesCountFilesAndSizes() throws Exception {
        File dir = new File(AlbumStorage.getStorageDir());
        dir.mkdirs();
        // The snapshot makes the check relative: two apks of 1000 and 500 bytes must add exactly 2
        // to count and 1500 to totalSize.
        FileStats before = FileManager.getInstance().getFileStats("apk").toBlocking().single();
        write(dir, "a.apk", 1000);
        write(dir, "b.apk", 500);
        // The exact +2 and +1500 checks also confirm that this zip is left out of the apk stats.
        write(dir, "c.zip", 10);

        FileStats apk = FileManager.getInstance().getFileStats("apk").toBlocking().single();
        assertEquals(before.count + 2, apk.count);
        assertEquals(before.totalSize + 1500, apk.totalSize);
        boolean found = false;
        // findFiles emits the whole list as one item; one entry with the right name and size is
        // enough.
        for (FileEntry zip : FileManager.getInstance().findFiles("zip").toBlocking().single()) {
            found |= zip.name.equals("c.zip") && zip.size == 10;
        }
        assertTrue(found);
    }

    @Test
    public void filesAreRenamedAndDeleted() throws Exception {
        File dir = new File(AlbumStorage.getStorageDir());
        dir.mkdirs();
        File old = write(dir, "old.zip", 10);
        File renamed = new File(dir, "new.zip");
        // renameFileAsync emits true on success, and single() also fails if the stream emits more
        // or fewer than one item.
        assertTrue(FileManager.getInstance().renameFileAsync(old.getPath(), renamed.getPath()).toBlocking().single());
        assertTrue(renamed.exists());
        assertFalse(old.exists());

        // last() waits for the delete stream to complete, whatever it emits along the way.
        FileManager.getInstance().deleteFiles(renamed.getPath()).toBlocking().last();
        assertFalse(renamed.exists());
    }
}
