/*
 * Immutable wrapper for one string, readable as a public final field or via getText.
 */
package com.drarivik.browser.event;

public class TextHolder{
    public final String text;

    public TextHolder(String text){
        this.text = text;
    }

    public String getText(){
        return text;
    }
}
