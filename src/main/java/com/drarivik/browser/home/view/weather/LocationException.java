/*
 * A checked exception that carries only a detail message, with no cause or extra fields.
 */
package com.drarivik.browser.home.view.weather;

public class LocationException extends Exception {
    private static final long serialVersionUID = -381080482118863251L;
    
    public LocationException(String detailMessage) {
        super(detailMessage);
    }
}
