/*
 * Double-checked locking builds the value only once, even when several threads call get.
 */
package ks.cm.antivirus.privatebrowsing.utils;

/**
 * Builds its value with create() on the first get() and keeps it.
 */
public abstract class LazyInitializer<T> implements Lazy<T> {
    private volatile T value;

    public abstract T create();

    @Override
    public T get() {
        T result = value;
        if (result == null) {
            synchronized (this) {
                result = value;
                if (result == null) {
                    // Only one thread at a time runs create() here; if it returns null, the value
                    // stays unset and the next get calls it again.
                    value = result = create();
                }
            }
        }
        return result;
    }

    @Override
    public T peek() {
        return value;
    }

    @Override
    public boolean isInitialized() {
        return value != null;
    }
}
