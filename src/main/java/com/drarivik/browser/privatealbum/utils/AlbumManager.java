/*
 * Keeps one shared, in-memory view of the private album and of the device's photo folders, filled
 * from content providers and local storage folders. refresh creates the media-dir marker and walks
 * every storage folder, offering each file to createThumbnail so a media file without a provider
 * row gets one. It then calls loadMedia, which reads folder names, album rows and MediaStore
 * images in that order. Album rows land in per-folder lists or, when their folder id is unknown,
 * in a loose image list or a loose video list. AlbumActivity.getMediaType() picks which of those
 * two lists addItem, removeItem and getCurrentItems work on, and all lists are cleared together
 * only by reset, which then reloads.
 */
package com.drarivik.browser.privatealbum.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.privatealbum.AlbumActivity;
import com.drarivik.browser.privatealbum.provider.PrivateAlbumContract;
import com.drarivik.download_refactor.PathUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AlbumManager {

    /**
     * Single shared instance, created only by init; getInstance calls init when it is still null.
     */
    private static AlbumManager instance;
    /**
     * Media type codes 1 and 2; queryMedia, createThumbnail and the media-type checks in this
     * class use the same numbers as literals.
     */
    public static int TYPE_IMAGE = 1;
    public static int TYPE_VIDEO = 2;

    /**
     * Name of each device image's parent folder mapped to its MediaStore images; queryDeviceAlbums
     * rebuilds it from scratch on every call.
     */
    private Map<String, List<MediaItem>> albumMap = new HashMap<String, List<MediaItem>>();
    private List<MediaItem> albumItems = new ArrayList<MediaItem>();
    /**
     * Private album images whose folder id has no entry in folderNames; this is the list
     * getCurrentItems returns when the media type is not 2.
     */
    private List<MediaItem> normalItems = new ArrayList<MediaItem>();
    /**
     * Private album videos whose folder id has no entry in folderNames; this is the list used when
     * the media type is 2.
     */
    private List<MediaItem> privateItems = new ArrayList<MediaItem>();

    /**
     * Folder row id mapped to folder name, filled by queryFolders; queryMedia needs it filled
     * first to file items under their folder.
     */
    private Map<Integer, String> folderNames = new HashMap<Integer, String>();
    /**
     * Folder name mapped to the image and video items whose folder id matched; an item filed here
     * is not also in normalItems or privateItems.
     */
    private Map<String, List<MediaItem>> folderItems = new HashMap<String, List<MediaItem>>();

    /**
     * Columns read by position in queryDeviceAlbums: 0 id, 1 file path, 2 orientation.
     */
    private static final String[] imageProjection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            "orientation"};

    private static final String[] basicProjection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA
    };

    /**
     * Columns read by position in queryMedia for images: 0 id, 1 path, 2 orientation, 3 folder id.
     */
    private static final String[] imageFolderProjection = new String[]{"_id", "_data",
            "orientation", "folder_id"};
    /**
     * Columns read by position in queryMedia for videos; the reads at indexes 0 to 7 follow this
     * order, so reordering the array changes which value each read gets.
     */
    public static final String[] videoProjection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION, "orientation",
            "folder_id", "thumb_url",
            "is_video_played", "video_played_time"};

    /**
     * Columns read by position in queryFolders: 0 folder id, 1 folder name.
     */
    private static final String[] folderProjection = new String[]{"_id", "name"};

    /**
     * Context used for every content resolver query and every thumbnail insert.
     */
    private Context appContext;
    /**
     * Set only through markLoaded; nothing in this class reads it, and callers reach it through
     * getLoadedFlag.
     */
    private AtomicBoolean loaded = new AtomicBoolean(false);

    private AlbumManager(Context context) {
        appContext = context;
    }

    /**
     * The unsynchronized null check only skips the lock; creation happens inside the synchronized
     * init, which checks null again, so concurrent first calls still build a single instance.
     */
    public static AlbumManager getInstance() {
        if (instance == null) {
            init(BrowserEngine.getAppContext());
        }
        return instance;
    }

    /**
     * Once an instance exists, later calls with another context change nothing.
     */
    public synchronized static void init(Context context) {
        if (instance == null) {
            instance = new AlbumManager(context);
        }
    }

    /**
     * The context argument is not used. The order matters: the marker folder is made, the storage
     * scan inserts provider rows for new files, and only then does loadMedia read those rows.
     * Lists are not cleared first, so items already held stay and repeats are skipped by the
     * contains checks.
     */
    public static void refresh(Context context, int type) {
        if (instance == null) {
            instance = AlbumManager.getInstance();
        }

        instance.createNoMediaDir();
        instance.scanFolders(type);
        instance.loadMedia();
    }

    /**
     * Adds a provider row for a non-empty image or video file; type is passed on only for videos.
     */
    public static void createThumbnail(Context context, File file, int type) {
        if (file.length() > 0) //can't creat thumb if file is empty
        {
            // Codes the file as 1 for image, 2 for video and 0 for anything else; the image check
            // runs first, so it wins if both would match.
            int isVideo = FileTypes.isImageFile(file) ? 1 : (FileTypes.isVideoFile(file) ? 2 : 0);
            if (isVideo > 0) {
                // Inserts only when ImageUtils.existsMedia reports no entry for this path and
                // code.
                if (ImageUtils.existsMedia(context, file.getPath(), isVideo) == false) {
                    if (isVideo == 2) {
                        ImageUtils.insertVideo(context, file.getPath(), type);
                    }
                    if (isVideo == 1) {
                        ImageUtils.insertImage(context, file.getPath());
                    }
                }
            }
        }
    }

    /**
     * Depth-first walk over path; listFiles returns null for a missing, unreadable or
     * non-directory path, which ends that branch without error.
     */
    private void scanFolder(String path, int type) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    scanFolder(file.getPath(), type);
                } else {
                    createThumbnail(appContext, file, type);
                }
            }
        }
    }

    /**
     * Result buffer for collectFilePaths; null until that method runs, so collectFiles must only
     * be reached through it.
     */
    private List<String> filePaths;

    /**
     * Adds only the files lying directly in path; each subdirectory is handed to scanFolder with
     * TYPE_VIDEO and its files are not added to filePaths.
     */
    private void collectFiles(String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    scanFolder(file.getPath(), TYPE_VIDEO);
                } else {
                    filePaths.add(file.getPath());
                }
            }
        }
    }

    /**
     * Reads either all private album videos or all private album images, as chosen by
     * AlbumActivity.getMediaType(), and turns each row whose file still exists into a MediaItem.
     */
    private void queryMedia() {
        Cursor cursor = null;
        //query data
        boolean video = AlbumActivity.getMediaType() == 2 ? true : false;

        if (video) {
            cursor = appContext.getContentResolver().query(PrivateAlbumContract.Videos.contentUri, videoProjection, null, null, null);
        } else {
            cursor = appContext.getContentResolver().query(PrivateAlbumContract.Images.contentUri, imageFolderProjection, null, null, null);

        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (video) {
                    int id = cursor.getInt(0);
                    String path = cursor.getString(1);
                    int duration = cursor.getInt(2);
                    int orientation = cursor.getInt(3);
                    int folder = cursor.getInt(4);
                    String thumb = cursor.getString(5);
                    int isPlayed = cursor.getInt(6);
                    int videoPlayedTime = cursor.getInt(7);
                    // Rows whose file no longer exists on disk are skipped here; their provider
                    // rows are left as they are.
                    if (new File(path).exists()) {
                        Uri imageUri = PrivateAlbumContract.Videos.contentUri;
                        // The item uri is the provider's videos uri with the row id appended, e.g.
                        // id 42 gives the videos uri followed by /42.
                        String uri = imageUri.buildUpon().appendPath(Integer.toString(id)).build().toString();
                        MediaItem item = new MediaItem();
                        item.setUri(uri);
                        item.setThumbUrl(thumb);
                        item.setDuration(duration);
                        item.setFilePath(path);
                        item.setType(2);

                        item.setVideoPlayed(isPlayed);
                        item.setVideoPlayedTime(videoPlayedTime);

                        // The item gets the stored orientation: 0, 90, 180 and 270 are kept as
                        // they are.
                        item.setOrientation(orientation);


                        // A known folder id files the item under that folder's name, creating the
                        // list on first use; otherwise it goes to the loose video list.
                        if (folderNames.containsKey(folder)) {
                            String name = folderNames.get(folder);
                            if (folderItems.get(name) == null) {
                                folderItems.put(name, new ArrayList<MediaItem>());
                            }
                            // contains uses MediaItem.equals, so whether a reload counts an item
                            // as already present depends on that method.
                            if (!folderItems.get(name).contains(item)) {
                                folderItems.get(name).add(item);
                            }
                        } else {
                            if (!privateItems.contains(item)) {
                                // Inserting at index 0 reverses read order: rows A, B, C end up as
                                // C, B, A.
                                privateItems.add(0, item);

                            }
                        }
                    }


                } else {
                    int id = cursor.getInt(0);
                    String path = cursor.getString(1);
                    int orientation = cursor.getInt(2);
                    int folder = cursor.getInt(3);
                    // Same existence check and filing as the video branch, with loose images going
                    // to normalItems.
                    if (new File(path).exists()) {
                        Uri imageUri = PrivateAlbumContract.Images.contentUri;
                        String uri = imageUri.buildUpon().appendPath(Integer.toString(id)).build().toString();
                        MediaItem item = new MediaItem();
                        item.setUri(uri);
                        item.setFilePath(path);
                        item.setType(1);


                        item.setOrientation(orientation);


                        if (folderNames.containsKey(folder)) {
                            String name = folderNames.get(folder);
                            if (folderItems.get(name) == null) {
                                folderItems.put(name, new ArrayList<MediaItem>());
                            }
                            if (!folderItems.get(name).contains(item)) {
                                folderItems.get(name).add(item);
                            }
                        } else {
                            if (!normalItems.contains(item)) {
                                normalItems.add(0, item);
                            }
                        }
                    }
                }


            }
            cursor.close();
        }
    }

    /**
     * Looks up albumMap, the device folder groups, not the private album folders; a name with no
     * images gives null.
     */
    public List<MediaItem> getFolderItems(String folderName) {
        return albumMap.get(folderName);
    }

    /**
     * AlbumStorage.getStorageDirs may run its storage setup first when no download folder is set
     * yet.
     */
    public void scanFolders(int type) {
        List<String> dirs = AlbumStorage.getStorageDirs();

        for (String path : dirs) {
            scanFolder(path, type);
        }
    }

    /**
     * Path from the latest createPhotoFilePath call; null until that method first runs.
     */
    private String lastPhotoPath;

    /**
     * Starts a fresh list on each call, so a list returned earlier is not filled by later calls.
     */
    public List<String> collectFilePaths() {
        filePaths = new ArrayList<String>();
        List<String> dirs = AlbumStorage.getStorageDirs();
        for (String path : dirs) {
            collectFiles(path);
        }
        return filePaths;
    }

    public String getLastPhotoPath() {
        return lastPhotoPath;
    }

    /**
     * Builds IMG_yyyyMMdd_HHmmss.jpg in the photo dir from the current time in the default time
     * zone; two calls within the same second give the same path. Only the path is made, not the
     * file.
     */
    public String createPhotoFilePath() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String name = "IMG_" + timeStamp + ".jpg";


        lastPhotoPath = PathUtil.getPhotoDir() + "/" + name;

        return lastPhotoPath;
    }

    /**
     * Appends to the list getCurrentItems returns for the current media type; unlike queryMedia it
     * adds at the end and does not check for duplicates.
     */
    public void addItem(MediaItem item) {
        boolean video = AlbumActivity.getMediaType() == 2 ? true : false;
        if (video) {
            privateItems.add(item);
        } else {
            normalItems.add(item);

        }
    }

    /**
     * Maps a media path to a thumbnail path beside its parent folder. For /s/privatealbum/a.mp4
     * the parent's name is privatealbum, giving /s/privatevideothumb/THUMB_a.mp4.jpg; any other
     * parent name uses the other thumb folder under the same grandparent. The full file name,
     * extension included, is kept.
     */
    public String getThumbnailPath(String path) {
        String parent = AlbumStorage.getParentPath(path);
        String name = AlbumStorage.getFileName(parent);
        String folder = name.equals("privatealbum") ? "privatevideothumb" : "Android/data/com.armorfly.premium/thumb";

        return AlbumStorage.getParentPath(parent) + File.separator + folder + File.separator + "THUMB_" + AlbumStorage.getFileName(path) + ".jpg";
    }

    /**
     * The .nomedia entry is made with mkdirs, so it is a directory rather than a file.
     */
    public void createNoMediaDir() {
        String path = PathUtil.getMediaDir() + "/" + ".nomedia";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Removes from the list chosen by the current media type; an item filed under a named folder
     * is not in that list and stays where it is.
     */
    public void removeItem(MediaItem item) {
        boolean video = AlbumActivity.getMediaType() == 2 ? true : false;
        if (video) {
            privateItems.remove(item);
        } else {
            normalItems.remove(item);

        }
    }

    /**
     * Returns the live map, so callers see later rebuilds and clears.
     */
    public Map<String, List<MediaItem>> getAlbumMap() {
        return albumMap;
    }

    /**
     * Returns the live list, not a copy; addItem, removeItem and reset change what callers hold.
     */
    public List<MediaItem> getCurrentItems() {
        boolean video = AlbumActivity.getMediaType() == 2 ? true : false;
        if (video) {
            return privateItems;
        } else {
            return normalItems;
        }

    }

    /**
     * Copies the folder names into a new list; the order follows the HashMap and is not fixed.
     */
    public List<String> getFolderNames() {
        List<String> names = new ArrayList<String>();

        if (!folderNames.isEmpty()) {
            names.addAll(folderNames.values());
        }

        return names;
    }

    /**
     * Synchronized with loadMedia so the clear and the reload cannot interleave with another load.
     * Clearing first is the only way items whose rows or files are gone leave the lists, since
     * loadMedia only adds.
     */
    public synchronized void reset() {
        albumMap.clear();
        albumItems.clear();
        normalItems.clear();
        privateItems.clear();
        folderNames.clear();
        folderItems.clear();

        loadMedia();
    }

    public AtomicBoolean getLoadedFlag() {
        return loaded;
    }

    public void markLoaded() {
        loaded.set(true);
    }

    /**
     * folderNames must be filled before queryMedia files items by folder id, so the order of the
     * first two calls matters; queryDeviceAlbums uses neither.
     */
    public synchronized void loadMedia() {
        queryFolders();
        queryMedia();
        queryDeviceAlbums();
    }

    /**
     * Reads the private album's folders table, so its items are filed under their folder.
     */
    private void queryFolders() {
        // A repeated id overwrites the earlier name; names of deleted folders stay until reset
        // clears the map.
        Cursor cursor = appContext.getContentResolver().query(PrivateAlbumContract.Folders.contentUri,
                folderProjection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                folderNames.put(cursor.getInt(0), cursor.getString(1));
            }
            cursor.close();
        }
    }

    /**
     * Groups the device's images (MediaStore) by the name of their folder, e.g. Camera or
     * Screenshots; photos are imported from these into the album.
     */
    private void queryDeviceAlbums() {
        // Cleared on every call, unlike the album lists, so it always mirrors the latest query.
        albumMap.clear();
        Cursor cursor = appContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imageProjection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String path = cursor.getString(1);
                File file = path == null ? null : new File(path);
                // Rows with a null path, a missing file or no parent folder are skipped.
                if (file != null && file.exists() && file.getParentFile() != null) {
                    MediaItem item = new MediaItem();
                    item.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                            .appendPath(Integer.toString(id)).build().toString());
                    item.setFilePath(path);
                    item.setType(1);
                    item.setOrientation(cursor.getInt(2));
                    // Grouped by the folder's own name only, so same-named folders in different
                    // places share one list.
                    String name = file.getParentFile().getName();
                    if (albumMap.get(name) == null) {
                        albumMap.put(name, new ArrayList<MediaItem>());
                    }
                    albumMap.get(name).add(item);
                }
            }
            cursor.close();
        }
    }

}
