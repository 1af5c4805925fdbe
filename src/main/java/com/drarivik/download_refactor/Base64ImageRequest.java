/*
 * Describes a download whose bytes already sit at filePath. On top of the row Request builds, it
 * sets status 200 and writes the given size as both total and current bytes, so the row shows
 * every byte received.
 */
package com.drarivik.download_refactor;

import android.content.ContentValues;

public class Base64ImageRequest extends Request {
    long fileSize;
    public Base64ImageRequest(String url,String filePath,String mimeType,long size,String referer) {
        super(url);
        assert(size>0);
       
        this.fileSize=size;
        setDestinationPath(filePath);
        
        setReferer(referer);
        setMimeType(mimeType);
    }
    
    
    @Override
    ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        
        values.put("status", 200);
        values.put("viruscheck", 0);
        values.put("total_bytes", fileSize);
        values.put("current_bytes", fileSize);

        return values;
    }
    
}
