package com.drarivik.browser.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A list of listeners that may be changed while it is being walked. Between beginIteration and
 * endIteration (or beginTraversal/endTraversal) a removed listener leaves a null in its place, so
 * indexes and running iterators stay valid; the nulls are dropped when the last walk ends.
 * Iterators skip nulls and see listeners added during the walk. A listener is held once.
 */
public class ListenerList<T> implements Iterable<T> {
    private final List<T> listeners = new ArrayList<T>();
    private int iterationDepth;
    private boolean hasHoles;

    public boolean add(T listener) {
        if (listener == null || listeners.contains(listener)) {
            return false;
        }
        return listeners.add(listener);
    }

    public boolean addListener(T listener) {
        return add(listener);
    }

    public boolean remove(T listener) {
        int index = listeners.indexOf(listener);
        if (listener == null || index < 0) {
            return false;
        }
        if (iterationDepth > 0) {
            listeners.set(index, null);
            hasHoles = true;
        } else {
            listeners.remove(index);
        }
        return true;
    }

    public boolean removeListener(T listener) {
        return remove(listener);
    }

    public boolean isEmpty() {
        for (T listener : listeners) {
            if (listener != null) {
                return false;
            }
        }
        return true;
    }

    /** The backing list; during a walk it may hold nulls where listeners were removed. */
    public List<T> getListeners() {
        return listeners;
    }

    public void beginIteration() {
        iterationDepth++;
    }

    public void endIteration() {
        iterationDepth--;
        if (iterationDepth <= 0) {
            iterationDepth = 0;
            if (hasHoles) {
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    if (listeners.get(i) == null) {
                        listeners.remove(i);
                    }
                }
                hasHoles = false;
            }
        }
    }

    public void beginTraversal() {
        beginIteration();
    }

    public void endTraversal() {
        endIteration();
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int index;

            private void skipNulls() {
                while (index < listeners.size() && listeners.get(index) == null) {
                    index++;
                }
            }

            @Override
            public boolean hasNext() {
                skipNulls();
                return index < listeners.size();
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return listeners.get(index++);
            }

            @Override
            public void remove() {
                ListenerList.this.remove(listeners.get(index - 1));
                if (iterationDepth == 0) {
                    index--;
                }
            }
        };
    }
}
