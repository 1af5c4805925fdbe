/*
 * Reads and writes media records in the system MediaStore and in the app's private album provider,
 * and keeps the download manager's records in step with them. Inserting a file stores its data
 * path and rotation; for a video it also stores a JPEG thumbnail, the duration and the playback
 * fields, and each successful insert then fires the registered completion callback. Deleting or
 * renaming a private item looks up its file path first and then uses that path to find the
 * matching download task. Whether an image or a video is read depends on AlbumActivity's current
 * media type, where 2 means video.
 */
package com.drarivik.browser.privatealbum.utils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.drarivik.browser.KBrowserService;
import com.drarivik.browser.privatealbum.AlbumActivity;
import com.drarivik.browser.privatealbum.provider.PrivateAlbumContract;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.debug.DebugLog;
import com.drarivik.download_refactor.DownloadController;
import com.drarivik.toolkit.filesmanager.rxbus.RxBus;
import com.drarivik.toolkit.filesmanager.rxbus.event.Event;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Description : 照片操作的 Utils
 */
public class ImageUtils {

    /**
     * One process-wide listener; registering a new one replaces the old one, and passing null
     * turns it off.
     */
    private static DownloadCompleteCallback completeCallback = null;

    /**
     * Returns the newest MediaStore image or video id, but only if that item was taken less than
     * five seconds ago; otherwise it returns 0.
     */
    public static int findRecentMediaId(Context context) {
        boolean isVideo = AlbumActivity.getMediaType() == 2;
        int lastId = 0;
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN };
        // Sorting by _ID descending puts the most recently inserted row first, so only one row is
        // read.
        Cursor cursor = contentResolver.query(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.ImageColumns._ID + " DESC");
        if (cursor != null) {
            if (cursor.moveToNext()) {
                lastId = cursor.getInt(0);
                String dataPath = cursor.getString(1);
                long date = cursor.getLong(2);
                long current = System.currentTimeMillis();
                cursor.close();
                Log.d("ImageUtils", "last image is " + dataPath+", taken time:"+date
                        +", current time:"+current);
                // DATE_TAKEN is in milliseconds. If it was taken 1200 ms ago, 1200 < 5000 and the
                // id is returned; if 7000 ms ago, 0 is returned.
                if (current - date < 5 * 1000) {
                    return lastId;
                }
            }
            cursor.close();
        }
        return 0;
    }

    /**
     * 获取视频时长(毫秒)
     * @return 视频长度, 失败返回负数
     */
    private static int getVideoDuration(String dataPath) {
        // Stays -1 if the source cannot be opened or the duration metadata is missing:
        // Integer.valueOf(null) throws NumberFormatException, which is caught below.
        int duration = -1;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(dataPath);
            String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.valueOf(durationString);
        } catch (RuntimeException ex) {
        } finally {
            try {
                // Runs on success and on failure alike, so the native retriever is always
                // released.
                retriever.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up.
            }
        }
        return duration;
    }

    private static int getVideoOrientation(String dataPath){
    	// Returns 0 for every path, so videos are always stored with orientation 0.
    	return 0;
    }

    /**
     * 发送DownloadNotification, 用于更新MediaNotification
     */
    private static void sendModifyNotification(long taskId, String title) {
            // From Android O, startService from the background can throw, so the service is only
            // started on older versions or while the browser activity is in the foreground.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || BrowserActivity.isForeground()) {
                Intent intent = new Intent("modify_notification");
                // Relies on BrowserActivity having an instance at this point; the service receives
                // the task id under "put_value".
                Context context = BrowserActivity.getInstance().getApplicationContext();
                intent.setComponent(new ComponentName(context, KBrowserService.class));
                intent.putExtra("put_value", taskId);
                context.startService(intent);
            }
    }

    /**
     * 查询并只回调第一行
     */
    private static void queryFirstRow(ContentResolver cr,
                                      Uri uri,
                                      String[] projection,
                                      ContentResolverQueryCallback callback) {
        // The callback gets the cursor already on the first row and must not keep it, because the
        // cursor is closed in finally. With no row, or on any exception, the callback is not
        // called at all.
        Cursor result = null ;
        try {
            result = cr.query(uri, projection, null, null, null) ;
            if (result != null && result.moveToNext()) {
                callback.onRowLoaded(result);
            }
        } catch (Exception e) {
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    /**
     * 删除系统MediaStore中媒体文件记录
     */
    public static void deleteMediaById(Context context, int mediaId, boolean reload) {
        //删除媒体库记录
        ContentResolver contentResolver = context.getContentResolver();
        // The flag picks the table: true deletes from the video store and false from the image
        // store, each matched by _id.
        contentResolver.delete(reload ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.ImageColumns._ID + "=?", new String[]{String.valueOf(mediaId)});
    }

    /**
     * 删除私有媒体文件, 同时删除媒体文件对应的Database, 和媒体文件对应的Downloaded record, 和对应的缩略图.
     */
    public static void deletePrivateMedia(Context context, Uri target) {
        Log.d("ImageUtils", "delete private " + target);
        // The path must be read before anything is deleted, because later steps find the download
        // task by this path.
        final String dataPath = getDataPath(context, target);
        FileUtils.deleteFile(getDataPath(context, target));
        // If the target had no data row, no database row or download record is touched.
        if (!TextUtils.isEmpty(dataPath)) {
            if (target.getLastPathSegment() != null) {
                try {
                    // The first matching substring of the URI picks the private table. Any URI
                    // that has neither "videoThumbnails" nor "videos" is treated as an image. The
                    // matching MediaStore row is then removed by its file path.
                    if (StringUtils.contains(target.toString(), "videoThumbnails")) {
                        context.getContentResolver().delete(PrivateAlbumContract.VideoThumbnails.contentUri,
                                BaseColumns._ID + "=?", new String[]{target.getLastPathSegment()});
                    } else if (StringUtils.contains(target.toString(), "videos")) {
                        context.getContentResolver().delete(PrivateAlbumContract.Videos.contentUri,
                                BaseColumns._ID + "=?", new String[]{target.getLastPathSegment()});
                        if (!TextUtils.isEmpty(dataPath)) {
                            context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.Images.ImageColumns.DATA + " =?", new String[]{dataPath});
                        }
                    } else {
                        context.getContentResolver().delete(PrivateAlbumContract.Images.contentUri,
                                BaseColumns._ID + "=?", new String[]{target.getLastPathSegment()});
                        if (!TextUtils.isEmpty(dataPath)) {
                            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.Images.ImageColumns.DATA + " =?", new String[]{dataPath});
                        }
                    }
                } catch (Exception e) {
                    // A failed provider delete is only logged; the download record below is still
                    // cleaned up.
                    DebugLog.log("ImageUtils", "delete exception: " + e.toString());
                }
            }

            //删除下载记录
            if (DownloadController.isInitialized()) {
                // -1 means no download task owns this path.
                long taskid = DownloadController.getInstance().findIdByFileName(dataPath);
                if (taskid != -1) {
                    DownloadController.getInstance().deleteTasks(new long[]{taskid}, true);
                }
            }
        }
    }

    public static void updateMedia(Context context, Uri target, ContentValues values){
        // Read before the update because the download task is found by the old path, and the
        // update may change the stored path.
        String old_path = getDataPath(context, target);
        // Only video URIs update the private table; for images, only the download record below
        // changes.
        if (target.getLastPathSegment() != null && StringUtils.contains(target.toString(), "videos")) {
            context.getContentResolver().update(PrivateAlbumContract.Videos.contentUri, values,
                    BaseColumns._ID + "=?", new String[]{target.getLastPathSegment()});
        }

        //更新下载记录
        if (DownloadController.isInitialized()) {
            long taskid = DownloadController.getInstance().findIdByFileName(old_path);
            if (taskid != -1) {
                // When a task matches, values must hold a DATA entry, because its toString is
                // called directly.
                String file_path = values.get(MediaStore.Images.ImageColumns.DATA).toString();
                String filename = new File(file_path).getName();
                if (!TextUtils.isEmpty(filename)) {
                    sendModifyNotification(taskid, filename);
                    DownloadController.getInstance().setTaskFileName(taskid, filename);
                    DownloadController.getInstance().setFileName(taskid, file_path);
                    //发送刷新事件
                    RxBus.getInstance().post(new Event(3));
                }
            }
        }
    }


    /**
     * 只读取第一行
     */
    public static void queryMedia(Context context, Uri target, String[] projection,
                                  ContentResolverQueryCallback callback) {
        queryFirstRow(context.getContentResolver(), target, projection, callback);
    }

    /**
     * insert new image to private media database
     */
    public static void insertImage(Context context, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, fileName);
        // The EXIF rotation is stored so that the image can be shown upright later; an unreadable
        // file gives 0.
        final int rotation = readExifRotation(fileName);
        values.put("orientation", rotation);

        context.getContentResolver().insert(PrivateAlbumContract.Images.contentUri, values);

        if (completeCallback != null) {
            completeCallback.onComplete();
        }
    }

    /**
     * insert new video to private media database
     */
    public static void insertVideo(Context context, String fileName, int type) {
        // The thumbnail file and its row are created first, so that the thumbnail's provider URI
        // can be saved in the video row's thumb_url.
        ContentValues videoValues = new ContentValues();
        // get video duration & orientation
        final int videoDuration = getVideoDuration(fileName);
        final int rotation = getVideoOrientation(fileName);

        // create thumbnail
        final AlbumManager albumManager = AlbumManager.getInstance();
        // Prepares the thumbnail directory before createVideoThumbnail writes a file into it.
        albumManager.createNoMediaDir();
        final String thumbPath = albumManager.getThumbnailPath(fileName);
        createVideoThumbnail(fileName, thumbPath);
        final ContentValues thumbValues = new ContentValues();
        thumbValues.put(MediaStore.Video.VideoColumns.DATA, thumbPath);
        Uri thumbInsertedUri = context.getContentResolver().insert(PrivateAlbumContract.VideoThumbnails.contentUri, thumbValues);

        videoValues.put("duration", videoDuration);
        videoValues.put("thumb_url", thumbInsertedUri.toString());
        videoValues.put("_data", fileName);
        videoValues.put("orientation", rotation);
        // A TYPE_VIDEO item starts as not played (0) and a TYPE_IMAGE item as played (1); any
        // other type leaves is_video_played unset.
        if(type == AlbumManager.TYPE_VIDEO){
            videoValues.put("is_video_played", 0);
        }
        else if(type == AlbumManager.TYPE_IMAGE){
            videoValues.put("is_video_played", 1);
        }
        videoValues.put("video_played_time", 0);
        context.getContentResolver().insert(PrivateAlbumContract.Videos.contentUri, videoValues);

        if (completeCallback != null) {
            completeCallback.onComplete();
        }
    }

    /**
     * Called once per listener change; insertImage and insertVideo fire it after each successful
     * insert.
     */
    public static void setDownloadCompleteCallback(DownloadCompleteCallback callback) {
        completeCallback = callback;
    }

    /**
     * 更新下载记录中的文件路径
     */
    public static void updateMediaPath(String filePath, String destPath) {
        //更新下载记录
        if (DownloadController.isInitialized()) {
            long taskid = DownloadController.getInstance().findIdByFileName(filePath);
            if (taskid != -1) {
                // The last segment of the parsed path is the file name, so
                // "/sdcard/Download/a.mp4" gives "a.mp4". Only the task's path is changed here;
                // unlike updateMedia, its task file name is left as it was.
                Uri uri = Uri.parse(filePath);
                String filename = uri.getLastPathSegment();
                if (!TextUtils.isEmpty(filename)) {
                    sendModifyNotification(taskid, filename);
                    DownloadController.getInstance().setFileName(taskid, destPath);
                }
            }
        }
    }

    /**
     * 读取图片Exif的角度缩放参数
     */
    private static int readExifRotation(String fileName) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(fileName);
            // We only recognize a subset of orientation tag values
            switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    degree = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            degree = 0;
        }
        return degree;
    }

    /**
     * Returns null when no private row has this exact data path. Column indices below follow the
     * order of the projection built for the chosen media type.
     */
    public static MediaItem getMediaInfo(Context context, String dataPath) {
        MediaItem media_info = null;
        boolean isVideo = AlbumActivity.getMediaType() == 2;
        ContentResolver cr = context.getContentResolver();
        String[] projection = null;
        String select = null;
        Cursor cursor = null;
        if (isVideo) {
            projection = new String[]{"_id",
                    "orientation", "thumb_url",
                    "duration", "is_video_played",
                    "video_played_time"};
            select = MediaStore.Video.VideoColumns.DATA + "=?";
            cursor = cr.query(PrivateAlbumContract.Videos.contentUri,
                    projection, select, new String[]{dataPath}, null);
        } else {
            projection = new String[]{MediaStore.Images.ImageColumns._ID,
                    "orientation"};
            select = MediaStore.Images.ImageColumns.DATA + "=?";
            cursor = cr.query(PrivateAlbumContract.Images.contentUri,
                    projection, select, new String[]{dataPath}, null);
        }

        if (cursor != null) {
            if (cursor.moveToNext()) {
                media_info = new MediaItem();
                int id = cursor.getInt(0);
                int orientation = cursor.getInt(1);
                if (isVideo) {
                    // The item URI is the table URI plus "/" and the row id, for example ".../42",
                    // which is the form getDataPath and deletePrivateMedia take.
                    String uri = PrivateAlbumContract.Videos.contentUri + "/" + id;
                    String thumb_url = cursor.getString(2);
                    int duration = cursor.getInt(3);
                    int is_video_played = cursor.getInt(4);
                    int video_played_time = cursor.getInt(5);
                    media_info.setUri(uri);
                    media_info.setThumbUrl(thumb_url);
                    media_info.setOrientation(orientation);
                    media_info.setDuration(duration);
                    media_info.setVideoPlayed(is_video_played);
                    media_info.setVideoPlayedTime(video_played_time);
                    media_info.setFilePath(dataPath);
                    media_info.setType(2);
                } else {
                    String uri = PrivateAlbumContract.Images.contentUri + "/" + id;
                    media_info.setUri(uri);
                    media_info.setOrientation(orientation);
                    // An image has no separate thumbnail, so its own URI doubles as the thumbnail
                    // URL.
                    media_info.setThumbUrl(uri);
                    media_info.setFilePath(dataPath);
                    media_info.setType(1);
                }
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return media_info;
    }

    public static String getDataPath(Context context, Uri target) {
        // A one-element array lets the anonymous callback hand back its value. It stays null when
        // no row is found or the query fails.
        final String[] result = {null};
        queryMedia(context, target,
                new String[] { MediaStore.Images.ImageColumns.DATA },
                new ContentResolverQueryCallback() {
                    @Override
                    public void onRowLoaded(Cursor cursor) {
                        result[0] = cursor.getString(0);
                    }
                });

        return result[0];
    }

    /**
     * 创建视频文件预览图
     */
    private static void createVideoThumbnail(String videoPath, String imageIPath) {
        File file = new File(imageIPath);
        // An existing thumbnail is reused, so a second insert of the same video does not decode it
        // again.
        if (!file.exists()) {
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
            if (thumb != null) {
                try {
                    FileOutputStream out = new FileOutputStream(imageIPath);
                    // Written as JPEG at quality 100; if the stream cannot be opened, no file is
                    // written, but the row is still inserted by the caller.
                    thumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    try {
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // The bitmap is recycled as soon as it has been written, to free its memory.
                if (!thumb.isRecycled()) {
                    thumb.recycle();
                }
            } else {
                Log.d("ImageUtils", "create video thumb failed.");
            }
        }
    }

    /**
     * @path 文件路径
     * @type 文件类型: 1.图片; 2.视频
     * **/
    public static boolean existsMedia(Context context,String path,int type){
    	try {
    		Cursor c = null;
    		// Any type other than 1 or 2 leaves the cursor null, and the method returns false.
    		if(type == 1){
    			c = context.getContentResolver().query(PrivateAlbumContract.Images.contentUri, null, MediaStore.Images.ImageColumns.DATA + "=?", 
    					new String[]{ path }, null);
    		}
    		else if(type == 2){
    			c = context.getContentResolver().query(PrivateAlbumContract.Videos.contentUri, null,  MediaStore.Video.VideoColumns.DATA + "=?", 
    					new String[]{path},null);
    		}
    		if(c != null){
    			// True when at least one private row has exactly this path; query errors also give
    			// false.
    			if(c.getCount() > 0){
    				c.close();
    				return true;
    			}else{
    				c.close();
    				return false;
    			}
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }

    /**
     * Called at most once for each queryFirstRow call, with the cursor on its first row.
     */
    public interface ContentResolverQueryCallback {
        public void onRowLoaded(Cursor cursor);
    }

    public interface DownloadCompleteCallback {
        public void onComplete();
    }
}
