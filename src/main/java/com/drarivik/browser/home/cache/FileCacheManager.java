/*
 * Disk cache that stores each value in a file named by HashUtils.hashBytes of the key's UTF-8
 * bytes. Keys equal to "disk_cache_for_tabs" or to any HomeDataManager.DataType name map to the
 * data directory and are read back with ObjectFileStore; all other keys map to the image directory
 * and are decoded as bitmaps. The singleton builds both directories under external storage, and
 * each public operation first calls isStorageReady, so without a storage path the calls return
 * false or null. A background thread, started once with the singleton, deletes old image files.
 */
package com.drarivik.browser.home.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.drarivik.base.io.ObjectFileStore;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.home.HomeDataManager;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.HashUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class FileCacheManager
    implements IKCacheManager
{

    /**
     * Created lazily by the synchronized getInstance.
     */
    private static FileCacheManager instance = null;
    private File dataDir;
    /**
     * Age limit in milliseconds that startExpiryCheck compares with each image file's
     * last-modified time.
     */
    private long expireMillis;
    private File imageDir;

    private FileCacheManager()
    {
        expireMillis = 604800000L; // 7天
        dataDir = null;
        imageDir = null;
        // Falls back to the secondary storage path when the primary one is empty; if both are
        // empty, both directories stay null.
        String storagePath = DeviceUtils.getPrimaryStoragePath(BrowserEngine.getAppContext());
        if (TextUtils.isEmpty(storagePath))
            storagePath = DeviceUtils.getSecondaryStoragePath(BrowserEngine.getAppContext());
        if (!TextUtils.isEmpty(storagePath))
        {
            dataDir = new File((new StringBuilder(storagePath)).append("/Android/data/com.armorfly.premium/data").toString());
            imageDir = new File((new StringBuilder(storagePath)).append("/Android/data/com.armorfly.premium/image").toString());
        }
        if (isStorageReady())
        {
            if (!dataDir.exists())
                dataDir.mkdirs();
            if (!imageDir.exists())
                imageDir.mkdirs();
        }
    }

    // 获取单例
    public static synchronized FileCacheManager getInstance()
    {
        if (instance == null)
        {
            instance = new FileCacheManager();
            // The expiry sweep runs only once, when the singleton is first created.
            instance.startExpiryCheck();
        }
        return instance;
    }

    private void startExpiryCheck()
    {
        (new Thread(new Runnable() {

            public void run()
            {
                // Only the image directory is swept; files in the data directory are not touched
                // by this thread.
                if (imageDir != null && imageDir.exists())
                {
                    File afile[] = imageDir.listFiles();
                    if (afile != null)
                    {
                        int i = afile.length;
                        for (int j = 0; j < i; j++)
                        {
                            File file = afile[j];
                            // A file last modified eight days ago exceeds the limit and is
                            // deleted, while one from yesterday stays.
                            if (System.currentTimeMillis() - file.lastModified() > expireMillis)
                                file.delete();
                        }

                    }
                }
            }

        }
        , "KFileCacheManager.checkExpired")).start();
    }

    /**
     * Chooses the directory for a key: the tab cache key and DataType names go to dataDir,
     * everything else to imageDir. For example, a key equal to a DataType constant's name()
     * resolves to dataDir plus its hash.
     */
    private boolean isDiskKey(String key)
    {
        if ("disk_cache_for_tabs".equals(key))
            return true;
        HomeDataManager.DataType adatatype[] = HomeDataManager.DataType.values();
        for (int i = 0; i < adatatype.length; i++)
        {
            if (adatatype[i].name().equals(key))
                return true;
        }
        return false;
    }

    /**
     * Checks again on each call and tries mkdirs on a missing directory; returns true only when
     * both directories exist and are directories.
     */
    private boolean isStorageReady()
    {
        boolean ready = true;
        boolean dataDirReady;
        if (dataDir != null && (dataDir.exists() || dataDir.mkdirs()) && dataDir.isDirectory())
            dataDirReady = ready;
        else
            dataDirReady = false;
        if (dataDirReady && imageDir != null && (imageDir.exists() || imageDir.mkdirs()) && imageDir.isDirectory())
        {
            ready = true;
        } else
        {
            ready = false;
        }
        return ready;
    }

    public void clear()
    {
    }

    public boolean contains(String key)
    {
        boolean exists;
        String hashedKey;
        if (TextUtils.isEmpty(key) || !isStorageReady())
        {
            exists = false;
        } else
        {
            hashedKey = null;
            try
            {
                // The hash of the key's UTF-8 bytes becomes the file name, so contains, get, put
                // and remove must all hash the same way to reach the same file.
                hashedKey = HashUtils.hashBytes(key.getBytes("utf-8"));
            }
            catch (UnsupportedEncodingException unsupportedencodingexception)
            {
                unsupportedencodingexception.printStackTrace();
                return false;
            }
            Object file;
            // The directory choice must match the one made by get and remove for the same key.
            file = (isDiskKey(key)) ? new File(dataDir, hashedKey) : new File(imageDir, hashedKey);
            exists = ((File) (file)).exists();
        }
        return exists;
    }

    public Object get(String key)
    {
        Object value = null;
        if (!TextUtils.isEmpty(key) && isStorageReady())
        {
            String hashedKey = null;
            try
            {
                hashedKey = HashUtils.hashBytes(key.getBytes("utf-8"));
            }
            catch (UnsupportedEncodingException unsupportedencodingexception)
            {
                unsupportedencodingexception.printStackTrace();
                return null;
            }

            if (isDiskKey(key))
            {
                File file = new File(dataDir, hashedKey);
                // Disk keys are deserialized by ObjectFileStore, and its result is returned as it
                // is.
                value = ObjectFileStore.readObject(file);
            } else
            {
                // On OutOfMemoryError the value stays null, so the caller sees a miss.
                try
                {
                    File file1 = new File(imageDir, hashedKey);
                    // A missing image file yields null without any decoding.
                    if (file1.exists())
                        value = BitmapFactory.decodeFile(file1.getAbsolutePath());
                }
                catch (OutOfMemoryError outofmemoryerror)
                {
                    // 内存不足时清空内存缓存
                    MemoryCache.getInstance().clear();
                }
            }
        }
        return value;
    }

    public boolean put(String key, Object value)
    {
        // Delegates to putWithExpiry with -1 as the expiry argument.
        return putWithExpiry(key, value, -1L);
    }

    public boolean putWithExpiry(String key, Object value, long l)
    {
        boolean flag;
        // Empty keys, null values and unavailable storage are rejected with false before any
        // hashing.
        if (TextUtils.isEmpty(key) || value == null || !isStorageReady())
        {
            flag = false;
        } else
        {
            String hashedKey = null;
            try
            {
                hashedKey = HashUtils.hashBytes(key.getBytes("utf-8"));
            }
            catch (UnsupportedEncodingException unsupportedencodingexception)
            {
                unsupportedencodingexception.printStackTrace();
                return false;
            }
            // The file location here depends on the value's type rather than on isDiskKey:
            // Serializable values go to dataDir and bitmaps to imageDir.
            if (value instanceof Serializable)
            {
                flag = ObjectFileStore.writeObject((Serializable)value, new File(dataDir, hashedKey));
            } else if ((value instanceof Bitmap) && !((Bitmap)value).isRecycled())
            {
                FileOutputStream fileoutputstream = null;
                try
                {
                    fileoutputstream = new FileOutputStream(new File(imageDir, hashedKey));
                    // Written as lossless PNG, which ignores the quality of 100 that the API still
                    // requires; the returned flag is compress's result.
                    flag = ((Bitmap)value).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fileoutputstream);
                }
                catch (FileNotFoundException e)
                {
                    return false;
                }
                catch (IllegalStateException e)
                {
                    return false;
                }
                finally
                {
                    // The stream is closed on every path, and a failure to close does not change
                    // the returned flag.
                    if (fileoutputstream != null)
                    {
                        try
                        {
                            fileoutputstream.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                }
            } else
            {
                // Values that are neither Serializable nor a live bitmap are not cached.
                flag = false;
            }
        }


        return flag;
    }

    public boolean remove(String key)
    {
        boolean deleted;
        String hashedKey;
        if (TextUtils.isEmpty(key) || !isStorageReady())
        {
            deleted = false;
        } else
        {
            hashedKey = null;
            try
            {
                hashedKey = HashUtils.hashBytes(key.getBytes("utf-8"));
            }
            catch (UnsupportedEncodingException unsupportedencodingexception)
            {
                unsupportedencodingexception.printStackTrace();
                return false;
            }
            // Returns File.delete's result, so a key with no file gives false.
            if (isDiskKey(key))
                deleted = new File(dataDir, hashedKey).delete();
            else
                deleted = new File(imageDir, hashedKey).delete();
        }
        return deleted;
    }


}
