/*
 * Stores, reads and reorders bookmarks and folders through the provider at
 * BookmarksContract.CONTENT_URI, and copies bookmarks in from other browsers' providers. Each
 * public operation checks its input and queues the database work with BackgroundExecutor id 1
 * (postToUi). That runnable then queues a second one with id 0 (postToWorker) that reports the
 * result to every registered listener; adding and removing listeners also goes through id 0, so
 * the listener list is only touched by id-0 runnables. Rows in a folder are ordered by ascending
 * "postion": a new row takes the folder's smallest value minus POSITION_STEP so it sorts first,
 * and a move between two neighbours picks a value between theirs, renumbering the folder when no
 * gap is left. In-memory BookmarkNode trees are kept in step with the rows, since inserts and
 * moves set ids, parent links and children lists.
 */
package com.drarivik.browser.model.impl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.android.provider.BookmarksContract;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.model.IBookmark;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ContentBookmark implements IBookmark {

    /**
     * Taken from the Context once in the constructor; every query, insert, update and delete in
     * this class goes through it.
     */
    private ContentResolver resolver;
    /**
     * Only changed by runnables queued with postToWorker, and iterated only inside runnables
     * queued the same way.
     */
    private List<IBookmarkActionListener> listeners = new ArrayList<IBookmark.IBookmarkActionListener>();
    /**
     * Values handed over by putExtra and read once by takeExtra; unlike the bookmark operations,
     * access is not queued and happens on the caller's thread.
     */
    private Map<String, Object> extras = new HashMap<String, Object>(); 

    
    /**
     * Keeps only the ContentResolver, so the Context is not held after construction.
     */
    public ContentBookmark(Context ctx) {
        this.resolver = ctx.getContentResolver();
    }

    /**
     * Copies a folder tree from a browser provider into folder parentRecId, recursing into each
     * source folder, and returns how many rows were inserted. A null which means the first call,
     * which reads the source root; later calls read the children of source row which. The
     * NoSuchFieldException is thrown when the source lacks any expected column.
     */
    private int importBrowserTree(Uri source, Integer which, int parentRecId) throws NoSuchFieldException {
        int size = 0;
        Cursor cursor = null;
        
        // The indexes read below (0 for _id, 1 url, 2 title, 3 created, 5 folder, 7 favicon)
        // follow this order.
        final String[] ORIGIN_PROJECTION = new String[] {
                "_id",
                "url",
                "title",
                "created",
                "type",
                "folder",
                "parent",
                "favicon",
        };
        String selection;
        // Only the first, outermost call has a null which; recursive calls always pass a source
        // _id.
        boolean rootNode = which == null;
        boolean meizuBug = false;
        
        
        if (rootNode) {
            selection = "_id = 1";
        } else {
            selection = "parent = " + which;
        }
        
        try { 
            cursor = resolver.query(source, ORIGIN_PROJECTION, selection, null, null);
            // Provider not available: fall back to the other known browser providers
            if (rootNode && cursor == null) {
                return importFromBrowsers(parentRecId);
            }
            // No root row with _id 1: import the rows below parent 1 instead
            if (rootNode && cursor.getCount() == 0) {
                // Set when the root query found nothing. The rows read next are then real entries
                // under parent 1 and must be inserted, not skipped like the root row.
                meizuBug = true;
                cursor.close();
                cursor = resolver.query(source, ORIGIN_PROJECTION,
                        "parent = 1", null, null);
            }
            List<String> columns = Arrays.asList(cursor.getColumnNames());
            // Checked after the fallback query as well, so a provider with different column names
            // fails with the column list in the message instead of reading wrong indexes.
            if(!columns.containsAll(Arrays.asList(ORIGIN_PROJECTION))){
                throw new NoSuchFieldException(Arrays.toString(cursor.getColumnNames()));
            }
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                
                boolean isFolder = false;
                String url, title;
                int _id;
                
                _id = cursor.getInt(0);
                url = cursor.getString(1);
                title = cursor.getString(2);
                values.put("url", UrlUtils.normalize(url));                
                values.put("title", title);
                // The source creation time fills both "date" and "created", so an imported row
                // looks as if it was last changed when it was created.
                values.put("date", cursor.getLong(3));
                values.put("created", cursor.getLong(3));
                // Asked again for every row, and each insert makes the folder's minimum smaller,
                // so each copied row lands in front of the previous one. With step 100 and a
                // target holding only position 500, rows A then B get 400 and 300, and B is listed
                // before A.
                values.put("postion", getNextPosition(parentRecId));
                values.put("bookmark", 1);
                
                // The source "folder" flag decides both the local type and whether the loop
                // recurses into this row's children.
                isFolder = (cursor.getInt(5) != 0); 
                values.put("type", 
                        (isFolder) ? BookmarksContract.BookmarkConstants.TYPE_FOLDER : 
                            BookmarksContract.BookmarkConstants.TYPE_BOOKMARK);
                values.put("folder_id", parentRecId);
                if (!cursor.isNull(7)) {
                    values.put("favicon", cursor.getBlob(7));
                }
                // A folder row whose _id equals the parent being queried would list itself as its
                // own child; recursing into it would query the same parent again without end, so
                // it is logged and skipped.
                if (which != null && _id == which && isFolder) {
                    Log.w(getClass().getSimpleName(), "MEIZU bug detected, skipping...");
                    continue;
                }
                
                int parent = parentRecId;
                // The root row itself is not copied; its children go straight into the target folder
                if(!rootNode || meizuBug){
                    // Rows under the plain root are inserted too; only the single root row (_id 1)
                    // on the first call is not copied.
                    Uri insertedFolder = resolver.insert(BookmarksContract.CONTENT_URI, values);
                    size++;
                    Cursor ex = null;
                    try{
                        // The inserted row's local _id is read back so that this folder's children
                        // are attached to the new local folder rather than to parentRecId.
                        ex = resolver.query(insertedFolder, 
                                new String[]{ "_id" },
                                null, null, null);
                        if (ex.moveToFirst()) {
                            parent = ex.getInt(0);
                        }
                    }finally{
                        if(ex != null)
                            ex.close();
                    }
                }
                // Recursion uses the source _id to find children and the local id (or parentRecId
                // for the skipped root) as their target; the returned count is added to this
                // level's.
                if (isFolder) {
                    size += importBrowserTree(source, _id, parent);
                }
            }
        } finally{
            if(cursor != null)
                cursor.close();
        }
        return size;
    }
    
    
    /**
     * Returns the stored "postion" of one row, or 0 without querying when recordId is 0, which
     * assignPosition uses to mean no neighbour.
     */
    private long getPosition(int recordId) {
        long pos = 0;
        if (recordId == 0)
            return pos;
        
        final String[] PROJECTION = { "postion" };
        Cursor cursor = null;
        
        try {
            Uri uri = ContentUris.withAppendedId(BookmarksContract.CONTENT_URI, recordId);
            cursor = resolver.query(uri, PROJECTION, null, null, null);
            cursor.moveToFirst();
            pos = cursor.getLong(cursor.getColumnIndex("postion"));
        } finally {
            if(cursor!= null)
                cursor.close();
        }
        
        return pos;
    }
    
    /**
     * Gives recId a position between afterRecId and beforeRecId, either of which may be 0 for the
     * start or end of the folder, and writes it with updatePosition.
     */
    private void assignPosition(int recId, int folderId, 
            int afterRecId, int beforeRecId) {
        
        // With neither neighbour there is nothing to place the row against, so the caller gets an
        // exception; moveNode catches it and reports failure.
        if (afterRecId == 0 && beforeRecId == 0)
            throw new IllegalArgumentException("Previous or next node id is required");
        
        long pos;
        
        if (afterRecId == 0) {
            // Only a following neighbour: one step before it. With beforeRecId at position 500 and
            // step 100, the row gets 400.
            pos = getPosition(beforeRecId) - BookmarksContract.BookmarkConstants.POSITION_STEP;
        } else if (beforeRecId == 0) {
            // Only a preceding neighbour: one step after it. With afterRecId at 500 and step 100,
            // the row gets 600.
            pos = getPosition(afterRecId) + BookmarksContract.BookmarkConstants.POSITION_STEP;
        } else {            
            long left = getPosition(afterRecId);
            long right = getPosition(beforeRecId);
        
            // Counts the free integers strictly between the two neighbours. For 1000 and 1010 that
            // is 9, for 1000 and 1001 it is 0, and a negative result is clamped to 0.
            long spacing = Math.abs(right - left) - 1;
            if(spacing < 0)
                spacing = 0;
            // No free value is left, so the folder is renumbered with even gaps and the same
            // placement is tried again on the new positions.
            if (spacing == 0) {
                rebalancePositions(folderId);
                assignPosition(recId, folderId, afterRecId, beforeRecId);
                return;
            }
            
            // Exactly one free value: for 1000 and 1002 the row gets 1001.
            if (spacing == 1) {
                pos = left + 1;
            } else {
                // spacing/2 is integer division before the round, so for 1000 and 1010 spacing is
                // 9, 9/2 is 4, and the row gets 1004.
                pos = left + Math.round(spacing/2);
            }
        }
        
        updatePosition(recId, pos);
    }
    
    /**
     * Queues r with BackgroundExecutor id 0; every listener callback and every change to the
     * listener list is sent this way.
     */
    private void postToWorker(Runnable r) {
        
        BackgroundExecutor.execute(0, r);
    }
    
    /**
     * Writes one row's "postion" by _id and returns true only when exactly one row was changed.
     */
    private boolean updatePosition(int recId, long pos) {
        boolean ok = false;
        Uri uri = ContentUris.withAppendedId(BookmarksContract.CONTENT_URI, recId);
        
        ContentValues values = new ContentValues();
        values.put("postion", pos);
        int rows = resolver.update(uri, values, null, null);
        ok = rows == 1;
        return ok;
    }
    
    /**
     * Copies every row marked bookmark = 1 from a flat provider into folder parentnode in one
     * bulkInsert and returns the count that bulkInsert reports. Folders in the source are not
     * rebuilt; all rows become plain bookmarks.
     */
    private int importBookmarkRows(Uri source, Integer which, int parentnode) throws NoSuchFieldException {
        int total = 0;
        final String[] ORIGIN_PROJECTION = new String[] {
                "_id",
                "url",
                "title",
                "created",
                "bookmark",
                "favicon",
        };
        String selection = null;
        
        selection = "bookmark = 1";

        Cursor cursor = resolver.query(source, ORIGIN_PROJECTION, selection, null, null);
        // The cursor is closed before throwing so a source with other column names does not leave
        // it open.
        List<String> columns = Arrays.asList(cursor.getColumnNames());
        if(!columns.containsAll(Arrays.asList(ORIGIN_PROJECTION))){
            cursor.close();
            throw new NoSuchFieldException(columns.toString());
        }
        List<ContentValues> arr = new ArrayList<ContentValues>();
        
        // The first copied row sits one step before the folder's current first row, and each
        // following row one step earlier still. With step 100 and a next position of 400, three
        // rows get 400, 300 and 200, so they appear in reverse cursor order ahead of the existing
        // entries.
        int pos = getNextPosition(parentnode);
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            String url = cursor.getString(1);
            String title = cursor.getString(2);
            values.put("url", UrlUtils.normalize(url));                
            values.put("title", title);
            values.put("date", cursor.getLong(3));
            values.put("created", cursor.getLong(3));
            values.put("bookmark", 1);
            values.put("type", 
                    BookmarksContract.BookmarkConstants.TYPE_BOOKMARK);
            values.put("folder_id", parentnode);
            values.put("postion", pos);
            if (!cursor.isNull(5)) {
                values.put("favicon", cursor.getBlob(5));
            }
            arr.add(values);
            pos -= BookmarksContract.BookmarkConstants.POSITION_STEP;
        }
        // bulkInsert is skipped for an empty source, leaving total at 0.
        if (arr.size() > 0) {
            total = resolver.bulkInsert(BookmarksContract.CONTENT_URI,
                    arr.toArray(new ContentValues[arr.size()]));
        }
        cursor.close();
        return total;
    }
    
    /**
     * Creates folder under parent, then fills it from the source chosen by lastStatus and returns
     * how many rows were copied.
     */
    private int importFrom(BookmarkNode parent, BookmarkNode folder, BookmarkSource lastStatus)
            throws NoSuchFieldException {
        
        // Must run first: insertNode sets folder.id, which both import paths use as the target
        // folder_id.
        insertNode(parent, folder);
        int importCount = 0;
        // Only SYSTEM and CHROME import anything; any other source still creates the empty folder
        // and returns 0.
        if (lastStatus == BookmarkSource.SYSTEM) {
            importCount = importBrowserTree(Uri.parse("content://com.android.browser/bookmarks"), null, folder.id);
        } else if (lastStatus == BookmarkSource.CHROME) {
            importCount = importBookmarkRows(Uri.parse("content://com.android.chrome.browser/bookmarks"), null, folder.id);
        }
        
        return importCount;
    }
    
    /**
     * Rewrites the positions of every bookmark row in folderId as evenly spaced values, keeping
     * their current order, so assignPosition finds a gap again.
     */
    private void rebalancePositions(int folderId) {
        final String POSITION = "postion";
        final String _ID      = "_id";
        String[] PROJ_POSITION = { _ID, POSITION };
        String[] EXTRA = { Integer.toString(folderId) };
        String QUERY = "bookmark = 1 AND folder_id = ?";
        
        
        Cursor cursor = null;
        try {
            // Sorting ascending keeps the rows' present order when new, evenly spaced values are
            // assigned from the smallest upward.
            cursor = resolver.query(BookmarksContract.CONTENT_URI, PROJ_POSITION, QUERY, EXTRA, POSITION + " ASC");
            int total = cursor.getCount();
            int offset;
            // Keeps the normal step when range/step leaves room for all rows plus two spare slots;
            // otherwise the range is shared out. With a range of 1000 and a step of 100, 5 rows
            // give 10 >= 7 and offset 100; 9 rows give 10 < 11 and offset 1000/11 = 90.
            if ((BookmarksContract.BookmarkConstants.POSITION_RANGE / 
                    BookmarksContract.BookmarkConstants.POSITION_STEP) >= (total + 2)) {
                offset = BookmarksContract.BookmarkConstants.POSITION_STEP;
            } else {
                offset = (BookmarksContract.BookmarkConstants.POSITION_RANGE / (total + 2));
            }
            
            
            // An insertion-ordered set keeps the sorted order and writes each id only once should
            // the cursor repeat one.
            LinkedHashSet<Integer> idSet = new LinkedHashSet<Integer>();
            while (cursor.moveToNext()) {
                idSet.add(cursor.getInt(cursor.getColumnIndex(_ID)));
            }
            
            ContentValues values = null;
            // Positions start at offset, not 0, so values offset, 2*offset and so on leave room
            // before the first row as well as between rows.
            int seek = offset; //first position
            
            for (Integer id : idSet) {
                values = new ContentValues();
                values.put(POSITION, seek);
                Uri uri = ContentUris.withAppendedId(BookmarksContract.CONTENT_URI, id);
                resolver.update(uri, values, null, null);
                seek += offset;
            }
        } finally{
            if(cursor != null)
                cursor.close();
        }
        
    }
    
    /**
     * Appends to outputList one node for each bookmark row directly in folder, ordered by
     * ascending "postion"; only this level is read, and each node's parent is set to folder.
     */
    private void fillChildren(BookmarkNode folder, List<BookmarkNode> outputList) {
        StringBuilder query = new StringBuilder();
        
        query.append("bookmark").append("=1 AND ");
        query.append("folder_id").append("=?");
                
        Uri contentUri = BookmarksContract.CONTENT_URI;
        
        Cursor cursor = resolver.query(contentUri, 
                BookmarksContract.PROJECTION, 
                query.toString(), 
                new String[]{ Integer.toString(folder.id) }, 
                "postion ASC");
        
        // column indexes into BookmarksContract.PROJECTION
        while (cursor.moveToNext()) {
            int type = cursor.getInt(18);
            BookmarkNode node; 
            
            // Folder nodes get no url or favicon; bookmark nodes get the url and a favicon decoded
            // from the stored bytes.
            if (type == BookmarkNode.TYPE_FOLDER) {
                node = new BookmarkNode(true);
            } else {
                node = new BookmarkNode(false);
                node.url = cursor.getString(2);
                byte[] data = cursor.getBlob(8);
                // An empty or missing blob, bytes that do not decode, or an OutOfMemoryError while
                // decoding all leave the node without a favicon instead of failing the whole
                // listing.
                if (data != null && data.length > 0) {
                    try{
                        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if(b != null)
                            node.favicon = b;
                    }catch(OutOfMemoryError e){}
                }
            }
            
            node.id = cursor.getInt(0);
            node.title = cursor.getString(1);            
            node.parent = folder;
            outputList.add(node);
        }
        
        cursor.close();
    }
    
    /**
     * Queues r with BackgroundExecutor id 1; the database work of each public operation runs in a
     * runnable sent this way.
     */
    private void postToUi(Runnable r) {
       BackgroundExecutor.execute(1, r); 
    }
    
    /**
     * Fallback used when the system provider gives no cursor: reads bookmark rows from the first
     * provider URI in the list that answers and copies them into parent as plain bookmarks,
     * returning the bulkInsert count.
     */
    private int importFromBrowsers(final int parent) throws NoSuchFieldException {
        Uri[] browserBookmarks = new Uri[]{
                Uri.parse("content://com.android.browser/bookmarks"),
                Uri.parse("content://browser/bookmarks"),
                Uri.parse("content://com.sec.android.app.sbrowser/bookmarks"),
                Uri.parse("content://com.sec.android.app.sbrowser.browser/bookmarks")
        };
        int size = 0;
        final String[] ORIGIN_PROJECTION = new String[] {
                "_id",
                "url",
                "bookmark",
                "title",
                "favicon",
        };
        
        final String selection = "bookmark = 1";

        Cursor cursor = null;
        // A URI is skipped both when the query returns null and when it throws
        // IllegalArgumentException; the first non-null cursor ends the search.
        for(Uri ur : browserBookmarks){
            try{
                cursor = resolver.query(ur, ORIGIN_PROJECTION, 
                        selection, null, null);
                if(cursor != null)
                    break;
            }catch(IllegalArgumentException e){}
        }
        // No provider in the list answered, so nothing is imported and 0 is returned.
        if(cursor == null)
            return size;
        List<String> columns = Arrays.asList(cursor.getColumnNames());
        if(!columns.containsAll(Arrays.asList(ORIGIN_PROJECTION))){
            cursor.close();
            throw new NoSuchFieldException(columns.toString());
        }
        List<ContentValues> arr = new ArrayList<ContentValues>();
        
        // Same front-of-folder placement as importBookmarkRows: each later row is one
        // POSITION_STEP earlier, so rows are listed in reverse of their source order.
        int pos = getNextPosition(parent);
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            String url = cursor.getString(1);
            String title = cursor.getString(3);
            values.put("url", UrlUtils.normalize(url));                
            values.put("title", title);
            // This path does not read the source's creation time, so imported rows get the current
            // time for both timestamps.
            values.put("date", System.currentTimeMillis());
            values.put("created", System.currentTimeMillis());
            values.put("bookmark", 1);
            values.put("type", 
                    BookmarksContract.BookmarkConstants.TYPE_BOOKMARK);
            values.put("folder_id", parent);
            values.put("postion", pos);
            if (!cursor.isNull(4)) {
                values.put("favicon", cursor.getBlob(4));
            }
            arr.add(values);
            pos -= BookmarksContract.BookmarkConstants.POSITION_STEP;
        }
        if (arr.size() > 0) {
            size = resolver.bulkInsert(BookmarksContract.CONTENT_URI,
                    arr.toArray(new ContentValues[arr.size()]));
        }
        cursor.close();
        return size;
    }
    
    /**
     * Returns the position a new row needs to sort first in folder parent: the smallest existing
     * value minus POSITION_STEP, or POSITION_RANGE for an empty folder.
     */
    private int getNextPosition(int parent) {
        StringBuilder query = new StringBuilder();
        query.append("bookmark").append("=1 AND ");
        query.append("folder_id").append("=?");
                
        Cursor cursor = resolver.query(BookmarksContract.CONTENT_URI, 
                new String[]{ "postion" }, 
                query.toString(), 
                new String[]{ Integer.toString(parent) }, 
                "postion ASC");
        
        int position = 0;
        // Only the first row of the ascending sort is read. With positions 500 and 600 and step
        // 100, the result is 400.
        if (cursor.moveToNext()) {
            position = cursor.getInt(0) - BookmarksContract.BookmarkConstants.POSITION_STEP;            
        } else {
            // An empty folder starts at the top of the range, leaving room below it for the
            // step-by-step decreases of later inserts.
            position = BookmarksContract.BookmarkConstants.POSITION_RANGE;
        }
        cursor.close();
        return position;
    }
    
    /**
     * Inserts node as the first child of parent and, on success, links it into the in-memory tree;
     * returns 1 on success and -1 when the provider returns no URI.
     */
    private int insertNode(BookmarkNode parent, BookmarkNode node) {
        int pos = 0;
        Uri uri = null;
        
        // Taken before the insert, so the node lands ahead of every current child of parent.
        pos = getNextPosition(parent.id);
        
        ContentValues values = new ContentValues();
        values.put("title", node.title);        
        values.put("bookmark", 1);
        values.put("folder_id", parent.id);
        values.put("type", node.type);
        values.put("postion", pos);
        values.put("created", System.currentTimeMillis());
        values.put("date", System.currentTimeMillis());
        
        // Folders store no url or favicon; only non-folder types carry them.
        if (node.type != BookmarkNode.TYPE_FOLDER) {
            values.put("url", UrlUtils.normalize(node.url));
            if (node.favicon != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                node.favicon.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] data = baos.toByteArray();
                values.put("favicon", data);
            } else {
                // Without a bitmap, the favicon is copied from any existing row with the same
                // normalized url; when there is none, the favicon value is null.
                byte[] data = loadFavicon(node.url);
                values.put("favicon", data);
            }            
        }
        
        uri = resolver.insert(BookmarksContract.CONTENT_URI, values);
        
        int rc = 1;
        
        // The tree is only changed once the provider accepted the row, so a failed insert leaves
        // node.id, node.parent and parent.children as they were.
        if (uri != null) {
            // The new _id is taken from the last segment of the returned row URI.
            int id = (int)ContentUris.parseId(uri);
            node.id = id;
            node.parent = parent;
            parent.children.add(node);
            
            // The page url is passed to the engine's icon database to keep its icon, using the
            // same normalized form as the stored row.
            if (node.type != BookmarkNode.TYPE_FOLDER) {
               BrowserEngine.getInstance().getCoreEnv().getIconDatabase()
                       .retainIconForPageUrl(UrlUtils.normalize(node.url));
            }
        } else {
            rc = -1;
        }
        
        return rc;
    }
    
    /**
     * Does the same insert and tree update as insertNode, but returns the new row id, or -1 when
     * the provider returns no URI, for mergeNode to report.
     */
    private int insertNodeGetId(BookmarkNode parent, BookmarkNode node) {
        int pos = 0;
        Uri uri = null;
        
        pos = getNextPosition(parent.id);
        
        ContentValues values = new ContentValues();
        values.put("title", node.title);        
        values.put("bookmark", 1);
        values.put("folder_id", parent.id);
        values.put("type", node.type);
        values.put("postion", pos);
        values.put("created", System.currentTimeMillis());
        values.put("date", System.currentTimeMillis());
        
        if (node.type != BookmarkNode.TYPE_FOLDER) {
            values.put("url", UrlUtils.normalize(node.url));
            if (node.favicon != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                node.favicon.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] data = baos.toByteArray();
                values.put("favicon", data);
            } else {
                byte[] data = loadFavicon(node.url);
                values.put("favicon", data);
            }            
        }
        
        uri = resolver.insert(BookmarksContract.CONTENT_URI, values);
        int rc = 1;

        if (uri == null) {
            rc = -1;
        } else {
            int id = (int)ContentUris.parseId(uri);
            node.id = id;
            node.parent = parent;
            parent.children.add(node);

            if (node.type != BookmarkNode.TYPE_FOLDER) {
                BrowserEngine.getInstance().getCoreEnv().getIconDatabase()
                        .retainIconForPageUrl(UrlUtils.normalize(node.url));
            }
            rc = node.id;
        }
        
        return rc;
    }
    
    /**
     * Refreshes the title, date and, for bookmarks, the url and favicon of an existing row;
     * position and folder are left as they are.
     */
    private void updateNode(BookmarkNode node) {
        StringBuilder query = new StringBuilder();
        query.append("bookmark").append("=1 AND ");
        query.append("_id").append("=?");
                
        final Uri CONTENT_URI = BookmarksContract.CONTENT_URI;
        final String[] PROJECTION = new String[] {
                "type" 
        };
        
        Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, query.toString(), 
                new String[]{ Integer.toString(node.id) }, null);
        
        int type;
        // A node whose id matches no bookmark row is ignored without an error.
        if (!cursor.moveToNext()) {
            cursor.close();
            return;
        }
        
        type = cursor.getInt(0);
        cursor.close();
        
        
        ContentValues values = new ContentValues();
        values.put("title", node.title);        
        values.put("date", System.currentTimeMillis());
        
        // The stored type, not node.type, decides whether the url is written, so a node whose
        // in-memory type differs from its row cannot turn a folder row into a bookmark.
        if (type == BookmarkNode.TYPE_BOOKMARK) {
            values.put("url", UrlUtils.normalize(node.url));
            // The favicon is replaced only when the node carries a bitmap; otherwise the stored
            // one is kept, unlike insertNode, which then copies it from another row.
            if (node.favicon != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                node.favicon.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] data = baos.toByteArray();
                values.put("favicon", data);
            }            
        }
                
        resolver.update(CONTENT_URI, values, query.toString(), 
                new String[]{ Integer.toString(node.id) });
    }
    
    /**
     * Rebuilds folder.children as the full subtree of folders below folder, read depth first in
     * ascending position order; bookmark rows are left out.
     */
    private void loadSubfolders(BookmarkNode folder) {
        StringBuilder query = new StringBuilder();        
        query.append("bookmark").append("=1 AND ");
        query.append("type").append("=? AND ");
        query.append("folder_id").append("=?");
                
        final Uri CONTENT_URI = BookmarksContract.CONTENT_URI;
        final String[] PROJECTION = new String[] {
                "_id",
                "title",                          
        };
        
        Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, query.toString(), 
                new String[]{ Integer.toString(BookmarkNode.TYPE_FOLDER),
                        Integer.toString(folder.id) }, 
                "postion ASC");
        
        // Cleared before reading, so a reload drops every child already held, including bookmark
        // nodes that fillChildren or insertNode had added.
        folder.children.clear();
        
        while (cursor.moveToNext()) {
            BookmarkNode node = new BookmarkNode(true);
            node.id = cursor.getInt(0);
            node.title = cursor.getString(1);
            // Each child's subtree is loaded before the child is added, so the recursion reaches
            // the deepest folder first.
            loadSubfolders(node);
            node.parent = folder;
            folder.children.add(node);
        }
        
        cursor.close();
    }
    
    /**
     * A valid node is non-null and either a folder or an entry with a non-empty url; folders need
     * no url.
     */
    private boolean isValidNode(BookmarkNode n) {
        return n != null && (n.isFolder() || !TextUtils.isEmpty(n.url));        
    }
    
    /**
     * True when some bookmark-type row has the node's normalized url; an empty url or any failure
     * during the query gives false.
     */
    private boolean existsUrl(BookmarkNode n) {
        boolean exists = false;
        if (!TextUtils.isEmpty(n.url)) {
            try {
                StringBuilder query = new StringBuilder();        
                query.append("bookmark").append("=1 AND ");
                query.append("type").append("=? AND ");
                query.append("url").append("=?");
                
                String[] PROJECTION = new String[] { "_id" };
                                
                Cursor cursor = resolver.query(BookmarksContract.CONTENT_URI, PROJECTION, 
                        query.toString(), new String[]{
                        Integer.toString(BookmarkNode.TYPE_BOOKMARK), UrlUtils.normalize(n.url) }, null);
                int count = cursor.getCount();
                cursor.close();
                exists = count > 0; 
            } catch (Exception e) {
            }
        }        
        return exists;
    }

    /**
     * Returns the value stored under name and removes it, so a second call with the same name
     * returns null.
     */
    @Override
    public Object takeExtra(String name) {
        Object extra = extras.get(name);
        extras.remove(name);
        return extra;
    }

    /**
     * The add runs later with the other id-0 runnables, so a listener registered here gets results
     * only from callbacks that run after that.
     */
    @Override
    public void addListener(final IBookmarkActionListener listener) {
        Runnable r = new Runnable() {
            public void run() {
                listeners.add(listener);
            }
        };
        
        postToWorker(r);
        
    }

    /**
     * Looks up whether node's url is already bookmarked and reports it through onBookmarkChecked;
     * an invalid node gets no callback at all.
     */
    @Override
    public void checkBookmarked(final BookmarkNode node) {
        
        if (!isValidNode(node))
            return;
        
        Runnable r = new Runnable() {
            boolean ok;
            public void run() {
                // Kept in a field of the runnable so the nested callback can read it after the
                // lookup finishes.
                ok = existsUrl(node);
                postToWorker(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<IBookmarkActionListener> it = listeners.iterator();                        
                        while (it.hasNext()) {
                            it.next().onBookmarkChecked(node, ok);
                        }
                    }
                });
            }
        };
        
        postToUi(r);
    }

    /**
     * Inserts node at the front of parent and reports onNodeInserted with a count that is 0 for
     * folders and for any failure.
     */
    @Override
    public void addNode(final BookmarkNode parent, final BookmarkNode node) {
        
        if (!isValidNode(parent) || !isValidNode(node))
            return;
        
        Runnable r = new Runnable() {
            int count;
            public void run() {
                try{
                    // The insert's -1 result is not checked here; the callback still fires.
                    insertNode(parent, node);
                    if (!node.isFolder()) {
                        // number of folders in the parent
                        StringBuilder query = new StringBuilder();
                        query.append("bookmark").append("=1 AND ");
                        query.append("type").append("=? AND ");
                        query.append("folder_id").append("=?");
                                
                        Uri contentUri = BookmarksContract.CONTENT_URI;
                        String[] projection = { "postion" };
                        Cursor cursor = resolver.query(contentUri, projection, query.toString(), 
                                new String[]{ Integer.toString(BookmarkNode.TYPE_FOLDER), 
                                        Integer.toString(parent.id) }, 
                                "postion ASC");
                        count = cursor.getCount();
                        cursor.close();
                    } else {
                        count = 0;
                    }
                }catch(Exception e){
                    count = 0;
                }
                
                final int p = count;
                
                postToWorker(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<IBookmarkActionListener> it = listeners.iterator();
                        
                        while (it.hasNext()) {
                            it.next().onNodeInserted(parent, node, p);
                        }                        
                    }
                });
            }
        };
        
        postToUi(r);
    }

    /**
     * Repositions node between previous and next, either of which may be null, and reports whether
     * the position write ran without an exception; node.parent must be set, since its id picks the
     * folder to renumber.
     */
    @Override
    public void moveNode(final BookmarkNode node, final BookmarkNode previous, final BookmarkNode next) {
        Runnable r = new Runnable() {
            boolean ok;
            public void run() {
                try {
                    ok = true;
                    assignPosition(node.id, node.parent.id,
                            previous == null ? 0 : previous.id, next == null ? 0 : next.id);
                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                }
                final boolean res = ok;
                postToWorker(new Runnable() {
                    @Override
                    public void run() {
                        for (IBookmarkActionListener l : listeners) {
                            l.onNodeMoved(node, res);
                        }
                    }
                });
            }
        };
        
        postToUi(r);
    }

    /**
     * Moves every valid node in nodes into parent and reports the total number of rows updated
     * through onNodesAdded.
     */
    @Override
    public void addNodes(final BookmarkNode parent, final List<BookmarkNode> nodes) {
        
        if (!isValidNode(parent))
            return;
        
        Runnable r = new Runnable() {
            int count;
            public void run() {
                count = 0;
                try{
                    // Walking from the last node to the first keeps the list's order, because each
                    // move puts the node ahead of those moved before it. For [A, B, C] with step
                    // 100 and a start of 400, C gets 400, B 300 and A 200, so the folder lists A,
                    // B, C.
                    ListIterator<BookmarkNode> it = nodes.listIterator(nodes.size());
                    while(it.hasPrevious()) {
                        BookmarkNode node = it.previous();
                        if (isValidNode(node))
                            count += moveInto(parent, node);
                    }
                }catch(Exception e){}
                
                final int num = count;
                
                postToWorker(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<IBookmarkActionListener> it = listeners.iterator();
                        
                        while (it.hasNext()) {
                            it.next().onNodesAdded(parent, nodes, num);
                        }                        
                    }
                });
            }
        };
        
        postToUi(r);
    }



    /**
     * Stored straight away on the caller's thread, overwriting any earlier value under the same
     * name.
     */
    @Override
    public void putExtra(String name, Object value) {
        extras.put(name, value);
        
    }

    /**
     * Deletes each valid node's row by id and reports the total number of deleted rows through
     * onNodesDeleted; a failure stops the loop and the count so far is reported.
     */
    @Override
    public void deleteNodes(final List<BookmarkNode> nodes) {
        Runnable r = new Runnable() {
            int count = 0;
            public void run() {
                try {
                    count = 0;
                    for (BookmarkNode node : nodes) {
                        if (isValidNode(node)) {
                            Uri uri = ContentUris.withAppendedId(BookmarksContract.CONTENT_URI, node.id);
                            count += resolver.delete(uri, null, null);
                        }
                    }      
                } catch (Exception e) {
                }
                final int num = count;
                postToWorker(new Runnable() {
                    @Override
                    public void run() {
                        for (IBookmarkActionListener l : listeners) {
                            l.onNodesDeleted(nodes, num);
                        }
                    }
                });                
            }
        };
        
        postToUi(r);
    }

    /**
     * Creates folder under parent and copies bookmarks from the chosen source into it in the
     * background; the count arrives through onBookmarksImported, and the method returns false both
     * for invalid input and once the work is queued.
     */
    @Override
    public boolean importBookmarks(final BookmarkNode parent, final BookmarkNode folder,
            final BookmarkSource lastStatus) {
        
        if (!isValidNode(parent) || !isValidNode(folder))
            return false;
        // Taken before queuing, so the elapsed time logged later also includes the wait in the
        // queue.
        final long time = System.currentTimeMillis();
        
        Runnable r = new Runnable() {
            int code; 
            public void run() {
                Thread t = Thread.currentThread();
                int p = t.getPriority();
                // The import runs at minimum thread priority and the thread's previous priority is
                // put back at the end of the runnable.
                t.setPriority(Thread.MIN_PRIORITY);
                code = 0;
                // A folder node whose type is not TYPE_FOLDER ends the runnable before any row is
                // written, and no callback is sent.
                if(folder.type != BookmarkNode.TYPE_FOLDER)
                    throw new RuntimeException("node type is invalide!");
                try {
                    code = importFrom(parent, folder, lastStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any import failure is printed and reported as 0 rows.
                final int cnt = code;
                
                postToWorker(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<IBookmarkActionListener> it = listeners.iterator();
                        
                        while (it.hasNext()) {
                            it.next().onBookmarksImported(parent, folder, lastStatus, cnt);
                        }
                        // Measured inside the callback runnable, so it spans from the call to
                        // importBookmarks until the listeners have been notified.
                        final long e = System.currentTimeMillis() - time;
                        Logger.log("Import bookmark: ", "import :" + cnt + " Records"
                                + " time used: " + e);
                        // An empty import is reported as a usage event labelled with the source.
                        if (cnt == 0){
                            UserBehaviorLogManager.reportWithLabel("58", "4", String.valueOf(lastStatus));
                        }
                        // Integer division of milliseconds: 20999 ms gives 20 and is not reported,
                        // while 21000 ms gives 21 and is.
                        if (e/1000 > 20){
                            UserBehaviorLogManager.reportWithLabel("58", "5", String.valueOf(lastStatus));
                        }
                    }
                });
                t.setPriority(p);
            }            
        };
        
        postToUi(r);
        return false;
    }

    /**
     * Like addListener, the removal waits in the id-0 queue, so callbacks queued before it still
     * reach this listener.
     */
    @Override
    public void removeListener(final IBookmarkActionListener listener) {
        Runnable r = new Runnable() {
            public void run() {
                listeners.remove(listener);
            }
        };
        
        postToWorker(r);
        
    }

    /**
     * Deletes the row with node's id and reports the deleted-row count through onNodeDeleted; any
     * failure reports 0.
     */
    @Override
    public void deleteNode(final BookmarkNode node) {
        if (!isValidNode(node))
            return;
        
        Runnable r = new Runnable() {
            int count = 0;
            public void run() {
                try {
                    count = 0;
                    Uri uri = ContentUris.withAppendedId(BookmarksContract.CONTENT_URI, node.id);
                    count += resolver.delete(uri, null, null);
                } catch (Exception e) {
                }
                final int num = count;
                postToWorker(new Runnable() {
                    @Override
                    public void run() {
                        for (IBookmarkActionListener l : listeners) {
                            l.onNodeDeleted(node, num);
                        }
                    }
                });
            }
        };
        postToUi(r);
        
    }

    /**
     * Adds node under parent unless a bookmark with the same url already exists, and reports
     * through onNodeMerged whether it existed and the new id.
     */
    @Override
    public void mergeNode(final BookmarkNode parent, final BookmarkNode node) {
        
        if (!isValidNode(parent) || !isValidNode(node))
            return;
        
        Runnable r = new Runnable() {
            public void run() {
                // An existing url means nothing is inserted, and the id is reported as -1.
                if (existsUrl(node)) {
                    postToWorker(new Runnable() {
                        public void run() {
                            for (IBookmarkActionListener l : listeners) {
                                l.onNodeMerged(parent, node, true, -1);
                            }
                        }
                    });
                } else {
                    int result = -1;
                    try {
                        // A folder always reaches this branch, since existsUrl is false for an
                        // empty url; -1 is reported when the insert fails or throws.
                        result = insertNodeGetId(parent, node);
                    } catch (Exception e) {
                    }
                    final int resultId = result;
                    postToWorker(new Runnable() {
                        public void run() {
                            for (IBookmarkActionListener l : listeners) {
                                l.onNodeMerged(parent, node, false, resultId);
                            }
                        }
                    });
                }
            }
        };
        
        postToUi(r);
    }
    
    /**
     * Returns the favicon bytes of the first row with this normalized url and a non-null favicon,
     * ignoring the bookmark flag and type, or null when no row has one.
     */
    public byte[] loadFavicon(String url) {
        StringBuilder query = new StringBuilder();
        query.append("favicon").append(" IS NOT NULL AND ");
        query.append("url").append("=?");
        String[] projection = new String[]{ "favicon" };
        Cursor cursor = resolver.query(BookmarksContract.CONTENT_URI, 
                projection, query.toString(), 
                new String[]{ UrlUtils.normalize(url) }, null);
        byte[] data = null;
        if (cursor.moveToNext()) {
            data = cursor.getBlob(0);
        }
        cursor.close();
        return data;
    }

    /**
     * Deletes a folder by its id, or every bookmark row sharing the node's normalized url, and
     * then notifies onNodeRemoved.
     */
    @Override
    public void removeNode(final BookmarkNode node) {
        if (!isValidNode(node))
            return;
        
        Runnable r = new Runnable() {
            public void run() {
                Cursor cursor = null;
                try {
                    if (node.isFolder()) {
                        Uri uri = ContentUris.withAppendedId(BookmarksContract.CONTENT_URI, node.id);
                        resolver.delete(uri, null, null);
                    } else if (!TextUtils.isEmpty(node.url)) {
                        StringBuilder query = new StringBuilder();
                        query.append("bookmark").append("=1 AND ");
                        query.append("url").append("=?");
                        String[] projection = new String[]{ "_id" };
                        cursor = resolver.query(BookmarksContract.CONTENT_URI, projection,
                                query.toString(), new String[]{UrlUtils.normalize(node.url)}, null);
                        try{
                            while (cursor.moveToNext()) {
                                Uri uri = ContentUris.withAppendedId(BookmarksContract.CONTENT_URI,
                                        cursor.getInt(0));
                                resolver.delete(uri, null, null);
                            }
                        }catch(Exception e){
                        }finally{
                            cursor.close();
                        }
                    }
                    
                } catch (Exception e) {
                }
                
                // Sent whether or not any row was deleted or a query failed, and without a count.
                postToWorker(new Runnable() {
                    @Override
                    public void run() {
                        for (IBookmarkActionListener l : listeners) {
                            l.onNodeRemoved(node);
                        }
                    }
                });
                
            }
        };
        
        postToUi(r);
    }

    /**
     * Moves node into folder and reports the number of rows updated, or 0 on any failure, through
     * onNodeRelocated.
     */
    @Override
    public void relocateNode(final BookmarkNode folder, final BookmarkNode node) {
        
        if (!isValidNode(folder) || !isValidNode(node))
            return;
        
        Runnable r = new Runnable() {
            int rc = 0;
            public void run() {
                try{
                    rc += moveInto(folder, node);
                }catch(Exception e){}
                final int rows = rc;
                postToWorker(new Runnable() {
                    public void run() {
                        for (IBookmarkActionListener l : listeners) {
                            l.onNodeRelocated(folder, node, rows);
                        }
                    }
                });
            }
        };
        
        postToUi(r);
    }
    
    /**
     * Moves node's row into folder, placing it first there, and updates the in-memory tree to
     * match; returns the number of rows updated. node.parent must not be null, because its id is
     * compared before anything else.
     */
    int moveInto(BookmarkNode folder, BookmarkNode node) {
        final String query = "bookmark" + "=1 AND " +
                "_id" + "=?";
                
        int rc = 0;
        // Moving within the same folder only refreshes the row's fields through updateNode;
        // position stays, and 0 is returned.
        if (folder.id == node.parent.id) {
            updateNode(node);
        } else {
            // The position is read before the update, so the node sorts ahead of every row
            // currently in the target folder.
            int pos = getNextPosition(folder.id);
            ContentValues values = new ContentValues();
            values.put("date", System.currentTimeMillis());
            values.put("folder_id", folder.id);
            values.put("postion", pos);
            // Title and url are only written when non-empty, so a node carrying no title or url
            // keeps the stored values.
            if (node.title != null && node.title.length() > 0) {
                values.put("title", node.title);
            }
            
            if (node.type == BookmarkNode.TYPE_BOOKMARK && node.url != null && node.url.length() > 0) {
                values.put("url", UrlUtils.normalize(node.url));
            }
            rc += resolver.update(BookmarksContract.CONTENT_URI, values, query,
                    new String[]{ Integer.toString(node.id) });
            // The node is removed from its old parent's children and added to folder's, so the
            // tree matches the new folder_id.
            if (node.parent != null && node.parent.children != null) {
                node.parent.children.remove(node);
            }
            
            node.parent = folder;
            folder.children.add(node);
        }
        
        return rc;
    }

    /**
     * Loads the direct children of folder into a new list and hands it to every listener through
     * onChildrenQueried.
     */
    @Override
    public void queryChildren(final BookmarkNode folder) {
        if (!isValidNode(folder))
            return;
        
        // Created on the caller's thread and filled in the background; after a failure part way
        // through, the partly filled list is still passed on.
        final List<BookmarkNode> children = new ArrayList<BookmarkNode>();
        Runnable r = new Runnable() {
            public void run() {
                try{
                    fillChildren(folder, children);
                }catch(Exception e){}
                postToWorker(new Runnable() {
                    public void run() {
                        for (IBookmarkActionListener l : listeners) {
                            l.onChildrenQueried(folder, children);
                        }
                    }
                });
            }
        };
        
        postToUi(r);
    }

    /**
     * Rebuilds folder's subtree of subfolders in place and then notifies onFolderReloaded, even if
     * the reload failed part way through.
     */
    @Override
    public void reloadFolder(final BookmarkNode folder) {
        
        if (!isValidNode(folder))
            return;
        
        Runnable r = new Runnable() {
            public void run() {
                try{
                    loadSubfolders(folder);
                }catch(Exception e){}
                postToWorker(new Runnable() {
                    public void run() {
                        for (IBookmarkActionListener l : listeners) {
                            l.onFolderReloaded(folder);
                        }
                    }
                });
            }
        };
        
        postToUi(r);
    }
}
