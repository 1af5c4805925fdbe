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

    private static FileCacheManager instance = null;
    private File dataDir;
    private long expireMillis;
    private File imageDir;

    private FileCacheManager()
    {
        expireMillis = 604800000L; // 7天
        dataDir = null;
        imageDir = null;
        String s = DeviceUtils.getPrimaryStoragePath(BrowserEngine.getAppContext());
        if (TextUtils.isEmpty(s))
            s = DeviceUtils.getSecondaryStoragePath(BrowserEngine.getAppContext());
        if (!TextUtils.isEmpty(s))
        {
            dataDir = new File((new StringBuilder(s)).append("/Android/data/com.armorfly.premium/data").toString());
            imageDir = new File((new StringBuilder(s)).append("/Android/data/com.armorfly.premium/image").toString());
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
            instance.startExpiryCheck();
        }
        return instance;
    }

    private void startExpiryCheck()
    {
        (new Thread(new Runnable() {

            public void run()
            {
                if (imageDir != null && imageDir.exists())
                {
                    File afile[] = imageDir.listFiles();
                    if (afile != null)
                    {
                        int i = afile.length;
                        for (int j = 0; j < i; j++)
                        {
                            File file = afile[j];
                            if (System.currentTimeMillis() - file.lastModified() > expireMillis)
                                file.delete();
                        }

                    }
                }
            }

        }
        , "KFileCacheManager.checkExpired")).start();
    }

    private boolean isDiskKey(String s)
    {
        if ("disk_cache_for_tabs".equals(s))
            return true;
        HomeDataManager.DataType adatatype[] = HomeDataManager.DataType.values();
        for (int i = 0; i < adatatype.length; i++)
        {
            if (adatatype[i].name().equals(s))
                return true;
        }
        return false;
    }

    private boolean isStorageReady()
    {
        boolean flag = true;
        boolean flag1;
        if (dataDir != null && (dataDir.exists() || dataDir.mkdirs()) && dataDir.isDirectory())
            flag1 = flag;
        else
            flag1 = false;
        if (flag1 && imageDir != null && (imageDir.exists() || imageDir.mkdirs()) && imageDir.isDirectory())
        {
            flag = true;
        } else
        {
            flag = false;
        }
        return flag;
    }

    public void clear()
    {
    }

    public boolean contains(String s)
    {
        boolean flag;
        String s1;
        if (TextUtils.isEmpty(s) || !isStorageReady())
        {
            flag = false;
        } else
        {
            s1 = null;
            try
            {
                s1 = HashUtils.hashBytes(s.getBytes("utf-8"));
            }
            catch (UnsupportedEncodingException unsupportedencodingexception)
            {
                unsupportedencodingexception.printStackTrace();
                return false;
            }
            Object obj;
            obj = (isDiskKey(s)) ? new File(dataDir, s1) : new File(imageDir, s1);
            flag = ((File) (obj)).exists();
        }
        return flag;
    }

    public Object get(String s)
    {
        Object obj = null;
        if (!TextUtils.isEmpty(s) && isStorageReady())
        {
            String s1 = null;
            try
            {
                s1 = HashUtils.hashBytes(s.getBytes("utf-8"));
            }
            catch (UnsupportedEncodingException unsupportedencodingexception)
            {
                unsupportedencodingexception.printStackTrace();
                return null;
            }

            if (isDiskKey(s))
            {
                File file = new File(dataDir, s1);
                obj = ObjectFileStore.readObject(file);
            } else
            {
                try
                {
                    File file1 = new File(imageDir, s1);
                    if (file1.exists())
                        obj = BitmapFactory.decodeFile(file1.getAbsolutePath());
                }
                catch (OutOfMemoryError outofmemoryerror)
                {
                    // 内存不足时清空内存缓存
                    MemoryCache.getInstance().clear();
                }
            }
        }
        return obj;
    }

    public boolean put(String s, Object obj)
    {
        return putWithExpiry(s, obj, -1L);
    }

    public boolean putWithExpiry(String s, Object obj, long l)
    {
        boolean flag;
        if (TextUtils.isEmpty(s) || obj == null || !isStorageReady())
        {
            flag = false;
        } else
        {
            String s1 = null;
            try
            {
                s1 = HashUtils.hashBytes(s.getBytes("utf-8"));
            }
            catch (UnsupportedEncodingException unsupportedencodingexception)
            {
                unsupportedencodingexception.printStackTrace();
                return false;
            }
            if (obj instanceof Serializable)
            {
                flag = ObjectFileStore.writeObject((Serializable)obj, new File(dataDir, s1));
            } else if ((obj instanceof Bitmap) && !((Bitmap)obj).isRecycled())
            {
                FileOutputStream fileoutputstream = null;
                try
                {
                    fileoutputstream = new FileOutputStream(new File(imageDir, s1));
                    flag = ((Bitmap)obj).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fileoutputstream);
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
                flag = false;
            }
        }


        return flag;
    }

    public boolean remove(String s)
    {
        boolean flag;
        String s1;
        if (TextUtils.isEmpty(s) || !isStorageReady())
        {
            flag = false;
        } else
        {
            s1 = null;
            try
            {
                s1 = HashUtils.hashBytes(s.getBytes("utf-8"));
            }
            catch (UnsupportedEncodingException unsupportedencodingexception)
            {
                unsupportedencodingexception.printStackTrace();
                return false;
            }
            if (isDiskKey(s))
                flag = new File(dataDir, s1).delete();
            else
                flag = new File(imageDir, s1).delete();
        }
        return flag;
    }


}
