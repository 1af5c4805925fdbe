/*
 * Bus payload for RxBus: an int type with an optional message and an optional array of file paths,
 * filled by three constructors that differ only in which fields they set. EventType is retained
 * only in source, so it marks the type parameters without any runtime check.
 */
package com.drarivik.toolkit.filesmanager.rxbus.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 事件总线中的事件
 */

public class Event {

    public int type = -1;
    //事件类型
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.PARAMETER)
    public @interface EventType {
    }

    public String message;
    public String[] files;

    public Event(@EventType int type) {
        this.type = type;
    }

    public Event(@EventType int type, String message) {
        this.type = type;
        this.message = message;
    }

    public Event(@EventType int type, String[] files, String message) {
        this.type = type;
        this.files = files;
        this.message = message;
    }
}
