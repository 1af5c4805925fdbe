/*
 * Base for data holders. It keeps one cached value with a loaded flag, plus helpers to convert
 * bytes to bitmaps and back, read a file as text, quote a string and check the handler thread.
 */
package com.drarivik.browser.data_manage.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drarivik.browser.utils.BackgroundExecutor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BaseDataHolder<T>
{
    /**
     * Set to true only by setValue and cleared by resetLoaded, which leaves the old value in
     * place.
     */
    private boolean loaded = false;
    private T value;
    /**
     * Returns null for null input, for bytes BitmapFactory cannot decode, or when decoding runs
     * out of memory.
     */
    protected Bitmap decodeBitmap(byte[] bytes){
        Bitmap image = null;
        if (bytes != null) {
            try{
                image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }catch(OutOfMemoryError e){
                //do nothing
            }
        }
        return image;
    }

    protected String readFileAsString(String fileName){
        File file = new File(fileName);
        InputStream fin = null;
        BufferedInputStream bin = null;
        try {
            fin = new FileInputStream(file);
            bin = new BufferedInputStream(fin);
            // Sizes the buffer from available() and reads once, then decodes with the platform
            // default charset. Any exception, such as a missing file, makes the method return
            // null.
            byte[] content = new byte[bin.available()];
            bin.read(content);

            return new String(content);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    protected void setValue(T value){
        this.value = value;
        loaded = true;
    }

    protected byte[] bitmapToBytes(Bitmap bitmap){
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Wraps text in single quotes, so abc becomes 'abc' and a null text gives 'null'.
     */
    protected String quote(String text){
        String ret = new String();
        ret = "'"+text+"'";
        return ret;
    }
    protected boolean isLoaded(){
        return loaded;
    }

    protected void resetLoaded(){
        loaded = false;
    }

    protected T getValue(){
        return value;
    }
    /**
     * Compares the current thread with the looper thread of BackgroundExecutor handler 2; this is
     * only checked when Java assertions are enabled.
     */
    protected void assertOnHandlerThread(){
        assert BackgroundExecutor.getHandler(2).getLooper().getThread().getId()
            == Thread.currentThread().getId();
    }
}
