/*
 * Runs PrivateAlbumProvider through a content resolver. setUp registers it under its authority,
 * and the test inserts one row into each of the images, folders, video thumbnails and videos
 * tables. It then checks queries by table uri, by row uri and by selection, followed by an update
 * and a delete. count closes each cursor after reading its size, so no cursor stays open.
 */
package com.drarivik.browser.privatealbum.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The private album's tables: images, folders, videos and video thumbnails.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateAlbumProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registering before each test gives the resolver a provider for this authority, so calls
        // on the contract's uris reach it.
        Robolectric.setupContentProvider(PrivateAlbumProvider.class, "com.drarivik.browser.privatealbumprovider");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void rowsAreInsertedQueriedUpdatedAndDeletedPerTable() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg");
        FileOutputStream out = new FileOutputStream(image);
        out.write(new byte[]{1, 2, 3});
        out.close();
        ContentValues values = new ContentValues();
        values.put("_data", image.getPath());
        values.put("orientation", 90);
        // insert returns the new row's uri, and its last path segment is used later as the _id to
        // delete.
        Uri row = resolver.insert(PrivateAlbumContract.Images.contentUri, values);
        assertNotNull(row);
        ContentValues folder = new ContentValues();
        folder.put("name", "/sdcard/privatealbum");
        resolver.insert(PrivateAlbumContract.Folders.contentUri, folder);
        ContentValues thumb = new ContentValues();
        thumb.put("_data", "/x/THUMB_v.mp4.jpg");
        // The thumbnail row is inserted first so that its uri can be stored in the video's
        // thumb_url column.
        Uri thumbRow = resolver.insert(PrivateAlbumContract.VideoThumbnails.contentUri, thumb);
        ContentValues video = new ContentValues();
        video.put("_data", "/x/v.mp4");
        video.put("thumb_url", thumbRow.toString());
        video.put("is_video_played", 0);
        resolver.insert(PrivateAlbumContract.Videos.contentUri, video);

        assertEquals(1, count(resolver.query(PrivateAlbumContract.Images.contentUri, null, null, null, null)));
        // Querying the row uri returns just that row.
        assertEquals(1, count(resolver.query(row, null, null, null, null)));
        assertEquals(1, count(resolver.query(PrivateAlbumContract.Folders.contentUri, null, null, null, null)));
        // The video was inserted with is_video_played 0, so this selection matches it.
        assertEquals(1, count(resolver.query(PrivateAlbumContract.Videos.contentUri, null, "is_video_played=?", new String[]{"0"}, null)));

        ContentValues played = new ContentValues();
        played.put("is_video_played", 1);
        // The update by _data changes the one video row, so the unplayed selection afterwards
        // matches nothing.
        assertEquals(1, resolver.update(PrivateAlbumContract.Videos.contentUri, played, "_data=?", new String[]{"/x/v.mp4"}));
        assertEquals(0, count(resolver.query(PrivateAlbumContract.Videos.contentUri, null, "is_video_played=?", new String[]{"0"}, null)));

        // Deleting by the _id taken from the insert uri removes the only image and leaves the
        // table empty.
        assertEquals(1, resolver.delete(PrivateAlbumContract.Images.contentUri, "_id=?", new String[]{row.getLastPathSegment()}));
        assertEquals(0, count(resolver.query(PrivateAlbumContract.Images.contentUri, null, null, null, null)));
    }
}
