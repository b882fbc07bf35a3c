/*
 * Stores elements by reference identity (==) in a power-of-two, open-addressed table probed
 * linearly. A null element is stored as the NULL_ELEMENT sentinel, and removed slots become
 * REMOVED tombstones so probe chains stay intact. size counts live elements; used counts occupied
 * slots, live plus tombstones. Inserts keep used at or below two thirds of capacity, so every
 * probe reaches a null slot. modifications lets iterators fail fast.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Open-addressed identity set with linear probing and tombstones.
 */
public final class IdentityArraySet<T> extends AbstractSet<T> {
    private static final Object NULL_ELEMENT = new Object();
    private static final Object REMOVED = new Object();

    private Object[] elements;
    private int mask;
    private int maxFill;
    private int size;
    private int used;
    private int modifications;

    public IdentityArraySet() {
        this(0);
    }

    /**
     * Picks the smallest power of two, at least 8, whose two thirds covers expectedSize. For
     * expectedSize 10: 8 gives 5, which is less than 10, so 16 gives 10 and is chosen. Growth
     * stops at 2^30.
     */
    public IdentityArraySet(int expectedSize) {
        if (expectedSize < 0) {
            throw new IllegalArgumentException("Expected size must not be negative");
        }
        int capacity = 8;
        while (capacity * 2L / 3L < expectedSize) {
            if (capacity == (1 << 30)) {
                throw new IllegalArgumentException("Expected size is too large");
            }
            capacity <<= 1;
        }
        this.elements = new Object[capacity];
        this.mask = capacity - 1;
        // maxFill caps both live elements and occupied slots; for capacity 8 it is 5.
        this.maxFill = capacity * 2 / 3;
    }

    @Override
    public boolean add(T element) {
        Object key = element == null ? NULL_ELEMENT : element;
        int pos = hash(key) & mask;
        // The first tombstone seen is remembered, but probing continues to a null slot, because
        // the key may sit further along the chain.
        int firstRemoved = -1;
        while (true) {
            Object current = elements[pos];
            if (current == null) {
                boolean reuseRemoved = firstRemoved >= 0;
                int insertPos = reuseRemoved ? firstRemoved : pos;
                // When the live count would pass maxFill, the table doubles, then the insert
                // restarts against the new layout.
                if (size + 1 > maxFill) {
                    resize(elements.length << 1);
                    return add(element);
                }
                // Here the live count fits but tombstones fill the table, so rehashing at the same
                // size purges them before retrying.
                if (!reuseRemoved && used + 1 > maxFill) {
                    resize(elements.length);
                    return add(element);
                }
                elements[insertPos] = key;
                // Reusing a tombstone leaves the occupied-slot count unchanged.
                if (!reuseRemoved) {
                    used++;
                }
                size++;
                modifications++;
                return true;
            }
            if (current == REMOVED) {
                if (firstRemoved < 0) {
                    firstRemoved = pos;
                }
            } else if (current == key) {
                return false;
            }
            pos = (pos + 1) & mask;
        }
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        // Presizes once for the larger of the current size and the incoming count, then adds one
        // by one; add still grows the table if more room is needed.
        int expectedSize = Math.max(size, collection.size());
        if (expectedSize > maxFill) {
            int capacity = elements.length;
            while (capacity * 2L / 3L < expectedSize) {
                if (capacity == (1 << 30)) {
                    throw new IllegalArgumentException("Expected size is too large");
                }
                capacity <<= 1;
            }
            resize(capacity);
            // resize reorders slots, so open iterators must be invalidated.
            modifications++;
        }
        boolean changed = false;
        for (T element : collection) {
            changed |= add(element);
        }
        return changed;
    }

    @Override
    public boolean contains(Object element) {
        Object key = element == null ? NULL_ELEMENT : element;
        return find(key) >= 0;
    }

    @Override
    public boolean remove(Object element) {
        Object key = element == null ? NULL_ELEMENT : element;
        int pos = find(key);
        if (pos < 0) {
            return false;
        }
        // A tombstone is left instead of null, since null would end find's probe early and hide
        // keys stored past this slot. used is not lowered, so tombstones still push add toward a
        // rehash.
        elements[pos] = REMOVED;
        size--;
        modifications++;
        return true;
    }

    @Override
    public void clear() {
        // With every slot null there are no tombstones, so used can also reset.
        Arrays.fill(elements, null);
        size = 0;
        used = 0;
        modifications++;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public int hashCode() {
        int result = 0;
        for (Object element : elements) {
            if (element != null && element != REMOVED) {
                // Sums identity hashes; the null member maps back to null, whose identity hash is
                // 0.
                result += System.identityHashCode(element == NULL_ELEMENT ? null : element);
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<T> iterator() {
        // Walks slots in table order, skipping empty slots and tombstones; the order changes after
        // any resize.
        return new Iterator<>() {
            private int expectedModifications = modifications;
            private int next = findNext(0);
            private int current = -1;

            @Override
            public boolean hasNext() {
                checkForModification();
                return next >= 0;
            }

            @Override
            public T next() {
                checkForModification();
                if (next < 0) {
                    throw new NoSuchElementException();
                }
                current = next;
                next = findNext(current + 1);
                Object element = elements[current];
                return element == NULL_ELEMENT ? null : (T) element;
            }

            @Override
            public void remove() {
                checkForModification();
                if (current < 0) {
                    throw new IllegalStateException();
                }
                // Removing through the set leaves a tombstone at current, so next, already
                // computed, stays valid. Resyncing the counter keeps this iterator usable.
                IdentityArraySet.this.remove(elements[current] == NULL_ELEMENT ? null : elements[current]);
                expectedModifications = modifications;
                current = -1;
            }

            private void checkForModification() {
                if (expectedModifications != modifications) {
                    throw new ConcurrentModificationException();
                }
            }
        };
    }

    /**
     * Returns the slot index or -1. It ends at the first null slot, stepping past tombstones and
     * other keys; the fill limit guarantees a null slot exists.
     */
    private int find(Object key) {
        int pos = hash(key) & mask;
        while (true) {
            Object current = elements[pos];
            if (current == null) {
                return -1;
            }
            if (current == key) {
                return pos;
            }
            pos = (pos + 1) & mask;
        }
    }

    private int findNext(int start) {
        for (int i = start; i < elements.length; i++) {
            Object current = elements[i];
            if (current != null && current != REMOVED) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reinserts only live elements, which drops every tombstone, so used ends equal to size.
     */
    private void resize(int newCapacity) {
        Object[] oldElements = elements;
        elements = new Object[newCapacity];
        mask = newCapacity - 1;
        maxFill = newCapacity * 2 / 3;
        used = 0;
        for (Object element : oldElements) {
            if (element == null || element == REMOVED) {
                continue;
            }
            int pos = hash(element) & mask;
            while (elements[pos] != null) {
                pos = (pos + 1) & mask;
            }
            elements[pos] = element;
            used++;
        }
    }

    /**
     * Folds high bits into low ones and multiplies, so the low bits the mask keeps depend on the
     * whole identity hash.
     */
    private static int hash(Object key) {
        int h = System.identityHashCode(key);
        h ^= h >>> 16;
        h *= 0x7feb352d;
        h ^= h >>> 15;
        return h;
    }
}
