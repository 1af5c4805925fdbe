package ks.cm.antivirus.privatebrowsing.utils;

/**
 * A value built on its first get().
 */
public interface Lazy<T> {
    T get();

    boolean isInitialized();

    /**
     * The value if it was built, else null; never builds it.
     */
    T peek();
}
