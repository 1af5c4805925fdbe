package com.drarivik.download_refactor;

/**
 * Thrown by BigEndianCodec when a position lies outside the array.
 */
public class ArrayPositionException extends RuntimeException {
    public ArrayPositionException(String message) {
        super(message);
    }
}
