/*
 * Checks ListenerList while it is being walked. Between beginIteration or beginTraversal and the
 * matching end call, a removal leaves a null hole so that later entries keep their index. The
 * holes are compacted away only when the outermost walk ends. The tests also check that a listener
 * is held only once, that isEmpty ignores holes, and that removing through the iterator outside a
 * walk does not skip the next entry.
 */
package com.drarivik.browser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Listener lists are changed by the listeners they are notifying (DownloadController, tabs). */
public class ListenerListTest {

    @Test
    public void removingDuringAWalkKeepsIndexesAndIsCompactedAfterwards() {
        final ListenerList<String> list = new ListenerList<String>();
        list.add("a");
        list.add("b");
        list.add("c");
        List<String> seen = new ArrayList<String>();
        list.beginIteration();
        for (Iterator<String> it = list.iterator(); it.hasNext(); ) {
            String s = it.next();
            seen.add(s);
            if (s.equals("a")) {
                // Removing "b" mid-walk leaves null at index 1 instead of shifting "c" down. The
                // iterator has already passed index 0, so it goes on to "c" and then to the
                // appended "d", as seen records.
                list.remove("b");
                list.add("d");
            }
        }
        // The hole is still there while the walk lasts.
        assertEquals(4, list.getListeners().size());
        assertNull(list.getListeners().get(1));
        // The null slot is dropped only here, which turns the four slots into [a, c, d].
        list.endIteration();
        assertEquals("[a, c, d]", seen.toString());
        assertEquals("[a, c, d]", list.getListeners().toString());
    }

    @Test
    public void nestedWalksCompactOnlyWhenTheLastEnds() {
        ListenerList<String> list = new ListenerList<String>();
        list.add("a");
        list.add("b");
        list.beginTraversal();
        // beginTraversal and beginIteration each open a walk. The inner endIteration alone does
        // not compact, so the size stays at 2 until endTraversal closes the outer walk.
        list.beginIteration();
        list.remove("a");
        list.endIteration();
        assertEquals(2, list.getListeners().size());
        list.endTraversal();
        assertEquals("[b]", list.getListeners().toString());
    }

    @Test
    public void aListenerIsHeldOnceAndEmptinessIgnoresHoles() {
        ListenerList<String> list = new ListenerList<String>();
        assertTrue(list.add("a"));
        // add returns false for a listener that is already held, and remove returns false for one
        // that is not held.
        assertFalse(list.add("a"));
        assertFalse(list.remove("x"));
        list.beginIteration();
        list.remove("a");
        // The only slot is now a hole, and isEmpty already reports true before the walk ends.
        assertTrue(list.isEmpty());
        list.endIteration();
        assertTrue(list.getListeners().isEmpty());
    }

    @Test
    public void iteratorRemoveOutsideAWalkDoesNotSkipTheNext() {
        ListenerList<String> list = new ListenerList<String>();
        list.add("a");
        list.add("b");
        list.add("c");
        List<String> seen = new ArrayList<String>();
        for (Iterator<String> it = list.iterator(); it.hasNext(); ) {
            String s = it.next();
            seen.add(s);
            // With no walk open, the entry is removed at once, yet the iterator still visits b and
            // c, so it adjusts its position after each removal.
            it.remove();
        }
        assertEquals("[a, b, c]", seen.toString());
        assertTrue(list.isEmpty());
    }
}
