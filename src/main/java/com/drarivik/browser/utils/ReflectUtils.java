/*
 * Looks up classes by name and methods by name and parameter types, walking from the given class
 * up through its superclasses until one declares a match. The find methods only forward to load
 * and get, so both names return and throw the same.
 */
package com.drarivik.browser.utils;

import java.lang.reflect.Method;

/**
 * Reflection on hidden framework classes.
 */
public class ReflectUtils {
    public static Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    public static Class<?> findClass(String name) throws ClassNotFoundException {
        return loadClass(name);
    }

    /** The method declared by clazz or a superclass, made accessible. */
    public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Each level checks declared methods only, so private methods of superclasses are found
        // while interfaces are never searched.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // Try the superclass.
            }
        }
        // Reached after Object declares no match; the message names the starting class.
        throw new NoSuchMethodException(clazz + "." + name);
    }

    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        return getMethod(clazz, name, parameterTypes);
    }
}
