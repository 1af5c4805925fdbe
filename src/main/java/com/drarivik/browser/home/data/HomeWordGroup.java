/*
 * Serializable titled list of words; the title has no getter, and the words list is stored and
 * returned as given, with no copy.
 */
package com.drarivik.browser.home.data;

import java.io.Serializable;
import java.util.List;

public class HomeWordGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private List<String> words;

    public List<String> getWords() {
        return words;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWords(List<String> words) {
        this.words = words;
    }

}
