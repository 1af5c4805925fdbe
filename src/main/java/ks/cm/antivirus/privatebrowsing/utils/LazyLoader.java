package ks.cm.antivirus.privatebrowsing.utils;

/**
 * A LazyInitializer under the name MainController uses.
 */
public abstract class LazyLoader<T> extends LazyInitializer<T> {
}
