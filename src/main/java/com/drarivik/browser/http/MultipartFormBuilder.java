/*
 * Collects form parts in order for ClientMultipartFormPost, which copies them into a
 * MultipartEntityBuilder. Each add method returns this for chaining and skips a null value or data
 * array without any notice.
 */
package com.drarivik.browser.http;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

import java.util.Vector;

/**
 * Assemble multipart form data.
 */
public class MultipartFormBuilder {

    private Vector<FormBodyPart> parts = new Vector<FormBodyPart>();

    public MultipartFormBuilder() {
    }

    public MultipartFormBuilder addStringPart(String name, String value) {
        return addStringPart(name, value, "UTF-8");
    }

    /**
     * Text parts are sent as text/plain in the given charset; the two-argument form uses UTF-8.
     */
    public MultipartFormBuilder addStringPart(String name, String value, String charset) {
        if (null != value) {
            parts.add(FormBodyPartBuilder.create(name, new StringBody(value, ContentType.create("text/plain", charset))).build());
        }
        return this;
    }

    public MultipartFormBuilder addFilePart(String name, String file, byte[] data) {
        // Defaults to a generic binary content type; file becomes the filename of the part.
        return addFilePart(name, file, data, "application/octet-stream", "ISO-8859-1");
    }

    public MultipartFormBuilder addFilePart(String name, String file, byte[] data, String contentType, String charset) {
        if (null != data) {
            FormBodyPart filePart = FormBodyPartBuilder.create(name, new ByteArrayBody(data, ContentType.create(contentType, charset), file)).build();
            parts.add(filePart);
        }
        return this;
    }

    public FormBodyPart[] getParts() {
        // Returns a new array in insertion order; an empty builder gives a zero-length array.
        FormBodyPart[] result = new FormBodyPart[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            result[i] = parts.get(i);
        }
        return result;
    }
}
