/*
 * Creates an empty ArrayList of any element type with default capacity.
 */
package com.drarivik.browser.lockpattern;

import java.util.ArrayList;

public class ListFactory {
    
    /**
     * 返回未指定容量的ArrayList实例
     */
    public static <E> ArrayList<E> newList() {
        return new ArrayList<E>();
    }
}
