/*
 * Exercises AlbumActivity through its grid, pager and dialogs. hideImage writes a small file into
 * app storage and registers it in the private album's images table. open sets media type 1 and
 * repeatedly sleeps and idles the main looper, so the activity's background load can post its
 * results. Each test then clicks through the UI and checks visibility, text, file names or the
 * activity result.
 */
package com.drarivik.browser.privatealbum;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.privatealbum.provider.PrivateAlbumContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The private album lists the hidden images it holds, shows them full screen, renames them,
 * shows its empty state, and in upload mode hands the picked image back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    private static String hideImage(String name) throws IOException {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(image);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        out.close();
        ContentValues values = new ContentValues();
        // _data holds the absolute path, which later assertions compare with the rename and upload
        // results.
        values.put("_data", image.getPath());
        values.put("orientation", 0);
        // Inserting through the content resolver puts the row into the table the album lists from.
        RuntimeEnvironment.getApplication().getContentResolver().insert(PrivateAlbumContract.Images.contentUri, values);
        return image.getPath();
    }

    private static AlbumActivity open(Intent intent) throws InterruptedException {
        AlbumActivity.setMediaType(1);
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        // The album loads on its own threads and shows the result on the main thread.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        return activity;
    }

    @Test
    public void hiddenImageIsListedAndShownFullScreen() throws Exception {
        hideImage("hidden.jpg");
        AlbumActivity album = open(new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class));

        GridView grid = (GridView) album.findViewById(R.id.album_gridview);
        // Exactly one image was hidden, so the adapter holds one item and the empty-state view is
        // gone.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.GONE, album.findViewById(R.id.default_image_view).getVisibility());

        // performItemClick needs a view, and building it from the adapter at position 0 stands for
        // a tap on the first cell.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, album.findViewById(R.id.album_viewpager_container).getVisibility());
        // The pager index reads position over total, so a single image gives 1/1.
        assertEquals("1/1", ((TextView) album.findViewById(R.id.album_pager_index)).getText().toString());
    }

    @Test
    public void renameOfAnImageKeepsItsWholeName() throws Exception {
        // A name with a space and # checks that the rename dialog shows the whole base name
        // without the extension.
        File image = new File(hideImage("beach #1.jpg"));
        AlbumActivity album = open(new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class));
        GridView grid = (GridView) album.findViewById(R.id.album_gridview);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        album.findViewById(R.id.album_pager_more_icon).performClick();
        album.findViewById(R.id.popup_more_menu_rename).performClick();

        Dialog dialog = RunningBrowser.shownDialog();
        EditText name = (EditText) dialog.findViewById(R.id.name_edit);
        assertEquals("beach #1", name.getText().toString());
        name.setText("sea");
        // dialog_doublebtn_left submits the new name, and the file keeps its .jpg extension,
        // becoming sea.jpg.
        dialog.findViewById(R.id.dialog_doublebtn_left).performClick();
        // The rename runs on its own thread.
        File renamed = new File(image.getParent(), "sea.jpg");
        // Polls up to 40 times at 50 ms, about 2 seconds, for the renamed file to appear.
        for (int i = 0; i < 40 && !renamed.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(renamed.exists());
        assertFalse(image.exists());
    }

    @Test
    public void emptyAlbumShowsItsEmptyState() throws Exception {
        AlbumActivity album = open(new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class));
        assertEquals(View.VISIBLE, album.findViewById(R.id.default_image_view).getVisibility());
    }

    @Test
    public void uploadModeReturnsThePickedImage() throws Exception {
        String path = hideImage("upload.jpg");
        // The LAUNCH_ALBUM action with EXTRA_UPLOAD_FILE set to true opens the album in upload
        // mode, where the pager has an upload button.
        Intent intent = new Intent("com.armorfly.premium.action.LAUNCH_ALBUM")
                .setClass(RuntimeEnvironment.getApplication(), AlbumActivity.class)
                .putExtra("EXTRA_UPLOAD_FILE", true);
        AlbumActivity album = open(intent);
        GridView grid = (GridView) album.findViewById(R.id.album_gridview);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        album.findViewById(R.id.album_pager_upload).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        // The result data is a file URI of the hidden path, so the caller receives the stored
        // file's location.
        assertEquals("file://" + path, shadowOf(album).getResultIntent().getData().toString());
    }
}
