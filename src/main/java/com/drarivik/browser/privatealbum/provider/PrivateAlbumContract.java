/*
 * Holds the content URIs for the album provider's four tables, one nested class per table. Each
 * class also gains the _ID and _COUNT column names from BaseColumns.
 */
package com.drarivik.browser.privatealbum.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class PrivateAlbumContract {
    public final static class Images implements BaseColumns {
        /**
         * The authority and path match entries registered in PrivateAlbumProvider's matcher, so
         * this URI addresses a whole table and a numeric id can be appended for one row.
         */
        public final static Uri contentUri = Uri.parse("content://com.drarivik.browser.privatealbumprovider/images");
    }

    public final static class Folders implements BaseColumns {
        public final static Uri contentUri = Uri.parse("content://com.drarivik.browser.privatealbumprovider/folders");
    }

    public final static class Videos implements BaseColumns {
        public final static Uri contentUri = Uri.parse("content://com.drarivik.browser.privatealbumprovider/videos");
    }

    public final static class VideoThumbnails implements BaseColumns {
        public final static Uri contentUri = Uri.parse("content://com.drarivik.browser.privatealbumprovider/videoThumbnails");
    }
}
