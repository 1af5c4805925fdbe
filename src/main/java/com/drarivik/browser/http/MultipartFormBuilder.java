package com.drarivik.browser.http;

import com.android.internal.http.multipart.ByteArrayPartSource;
import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;

import java.util.Vector;

/**
 * Assemble multipart form data.
 */
public class MultipartFormBuilder {

    private Vector<Part> parts = new Vector<Part>();

    public MultipartFormBuilder() {
    }

    /**
     * Defaults the text charset to UTF-8.
     */
    public MultipartFormBuilder addStringPart(String name, String value) {
        return addStringPart(name, value, "UTF-8");
    }

    public MultipartFormBuilder addStringPart(String name, String value, String charset) {
        // A null value is skipped, so the field is absent from the form rather than sent empty.
        if (null != value) {
            parts.add(new StringPart(name, value, charset));
        }
        return this;
    }

    /**
     * Defaults to application/octet-stream with ISO-8859-1 for the part headers.
     */
    public MultipartFormBuilder addFilePart(String name, String file, byte[] data) {
        return addFilePart(name, file, data, "application/octet-stream", "ISO-8859-1");
    }

    public MultipartFormBuilder addFilePart(String name, String file, byte[] data, String contentType, String charset) {
        // Null data adds no part at all.
        if (null != data) {
            FilePart filePart = new FilePart(name, new ByteArrayPartSource(file, data), contentType, charset);
            parts.add(filePart);
        }
        return this;
    }

    /**
     * Returns a new array in insertion order on each call.
     */
    public Part[] getParts() {
        Part[] result = new Part[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            result[i] = parts.get(i);
        }
        return result;
    }
}
