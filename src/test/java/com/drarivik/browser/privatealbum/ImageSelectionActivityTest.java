/*
 * Checks that importing a device picture moves it into the private album. DeviceMedia is
 * registered under the media authority and answers every query with at most one row, id 7, which
 * points at a file written to the cache directory. It records each deleted uri's last segment and
 * stops returning row 7 once "7" is recorded. The test selects the picture in
 * ImageSelectionActivity, presses import and waits for the activity to finish. It then checks the
 * file's new location, the media-store delete and the album's images table.
 */
package com.drarivik.browser.privatealbum;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.armorfly.premium.R;
import com.drarivik.browser.privatealbum.provider.PrivateAlbumContract;
import com.drarivik.browser.privatealbum.utils.AlbumManager;
import com.drarivik.download_refactor.PathUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Import photos: a picture chosen in a device folder moves into the private album and leaves the
 * device's media store.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectionActivityTest {

    /** The device's media store, holding the pictures of one camera folder. */
    public static class DeviceMedia extends ContentProvider {
        /**
         * Holds the last path segment of each deleted uri. query hides row 7 once "7" is in the
         * list, and the test reads the first entry.
         */
        static final List<String> deleted = new ArrayList<String>();
        /**
         * Path of the one picture query reports; while it is null, query returns no rows.
         */
        static String cameraPicture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The three columns are the ones the single row below fills.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "orientation"});
            if (cameraPicture != null && !deleted.contains("7")) {
                cursor.addRow(new Object[]{7, cameraPicture, 0});
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Records the last path segment, which is the row id when a caller deletes by a uri
            // ending in the id. It reports one deleted row for any uri.
            deleted.add(uri.getLastPathSegment());
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void chosenPictureMovesIntoTheAlbum() throws Exception {
        File camera = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/Camera");
        camera.mkdirs();
        File picture = new File(camera, "IMG_1.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        out.close();
        DeviceMedia.cameraPicture = picture.getPath();
        // Registering under the media authority routes the activity's MediaStore queries and
        // deletes to DeviceMedia.
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        AlbumActivity.setMediaType(1);
        // reset() runs before the activity is built, so AlbumManager starts from its initial
        // state.
        AlbumManager.getInstance().reset();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSelectionActivity.class)
                .putExtra("extra_selected_folder_name", "Camera");
        ImageSelectionActivity activity = Robolectric.buildActivity(ImageSelectionActivity.class, intent).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.image_selection_gridview);
        // There is one item because DeviceMedia returns one row.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        activity.findViewById(R.id.image_selection_import).performClick();
        // Polls up to 40 rounds, each a 50 ms sleep and a one-second looper idle, until the move
        // finishes the activity.
        for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }

        assertTrue(activity.isFinishing());
        assertEquals(ImageSelectionActivity.RESULT_CODE_MOVE, shadowOf(activity).getResultCode());
        // The moved file keeps its name under PathUtil.getPhotoDir.
        File moved = new File(PathUtil.getPhotoDir(), "IMG_1.jpg");
        assertTrue(moved.exists());
        assertFalse(picture.exists());
        assertEquals("7", DeviceMedia.deleted.get(0));
        // Querying the images table by _data confirms that the album registered the new path.
        Cursor rows = activity.getContentResolver().query(PrivateAlbumContract.Images.contentUri, null,
                "_data=?", new String[]{moved.getPath()}, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }
}
