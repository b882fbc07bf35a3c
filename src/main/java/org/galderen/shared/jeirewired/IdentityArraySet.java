/*
 * Provides a hash set that compares elements by reference identity, using open addressing with
 * linear probing over a power-of-two slot array. A null element is stored as the private
 * NULL_ELEMENT marker, and removed slots become REMOVED tombstones so that probe chains stay
 * unbroken. size counts live elements, while used counts every non-null slot including tombstones.
 * add grows the table when size would pass two-thirds of capacity and rebuilds it in place when
 * tombstones push used past that mark. Iterators walk the slot array and fail fast through a
 * modification counter.
 */
package org.galderen.shared.jeirewired;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IdentityArraySet<T> extends AbstractSet<T> {
    private static final Object NULL_ELEMENT = new Object();
    private static final Object REMOVED = new Object();

    private Object[] elements;
    private int mask;
    private int maxFill;
    private int size;
    /**
     * find stops only at a null slot, so keeping used at or below maxFill guarantees every probe
     * chain ends. remove leaves used unchanged because the tombstone still fills its slot.
     */
    private int used;
    private int modifications;

    public IdentityArraySet() {
        this(0);
    }

    public IdentityArraySet(int expectedSize) {
        if (expectedSize < 0) {
            throw new IllegalArgumentException("Expected size must not be negative");
        }

        // Picks the smallest power of two, at least 8, whose two-thirds covers the expected size.
        // For example, 10 needs 16, because 8*2/3 = 5 is too small and 16*2/3 = 10 is enough,
        // giving maxFill 10.
        int capacity = 8;
        while (capacity * 2L / 3L < expectedSize) {
            // Doubling stops at 2^30, because one more shift would overflow int.
            if (capacity == (1 << 30)) {
                throw new IllegalArgumentException("Expected size is too large");
            }
            capacity <<= 1;
        }
        this.elements = new Object[capacity];
        this.mask = capacity - 1;
        this.maxFill = capacity * 2 / 3;
    }

    @Override
    public boolean add(T value) {
        Object stored = value == null ? NULL_ELEMENT : value;
        int index = hash(stored) & this.mask;
        // Records the first tombstone so it can be reused, but probing goes on to a null slot to
        // make sure the value is not stored further along the chain.
        int firstRemoved = -1;
        while (true) {
            Object element = this.elements[index];
            if (element == null) {
                int target = firstRemoved >= 0 ? firstRemoved : index;
                // Doubles the table when one more live element would pass maxFill, then retries,
                // because every slot index changes after a resize.
                if (this.size + 1 > this.maxFill) {
                    resize(this.elements.length << 1);
                    return add(value);
                }
                // When no tombstone can be reused and the tombstones have used up the fill budget,
                // the table is rebuilt at the same capacity, which purges them before retrying.
                if (firstRemoved < 0 && this.used + 1 > this.maxFill) {
                    resize(this.elements.length);
                    return add(value);
                }
                this.elements[target] = stored;
                // Reusing a tombstone fills a slot that is already counted in used.
                if (firstRemoved < 0) {
                    this.used++;
                }
                this.size++;
                this.modifications++;
                return true;
            }
            if (element == REMOVED) {
                if (firstRemoved < 0) {
                    firstRemoved = index;
                }
            } else if (element == stored) {
                return false;
            }
            index = (index + 1) & this.mask;
        }
    }

    @Override
    public boolean addAll(Collection<? extends T> values) {
        // Pre-sizes for the larger of the current size and the incoming count; any further growth
        // is left to add.
        int expectedSize = Math.max(this.size, values.size());
        if (expectedSize > this.maxFill) {
            int capacity = this.elements.length;
            while (capacity * 2L / 3L < expectedSize) {
                if (capacity == (1 << 30)) {
                    throw new IllegalArgumentException("Expected size is too large");
                }
                capacity <<= 1;
            }
            resize(capacity);
            // Counts the resize as a modification, since rehashing reorders slots under any open
            // iterator.
            this.modifications++;
        }

        boolean changed = false;
        for (T value : values) {
            changed |= add(value);
        }
        return changed;
    }

    @Override
    public boolean contains(Object value) {
        return find(value == null ? NULL_ELEMENT : value) >= 0;
    }

    @Override
    public boolean remove(Object value) {
        int index = find(value == null ? NULL_ELEMENT : value);
        if (index < 0) {
            return false;
        }
        this.elements[index] = REMOVED;
        this.size--;
        this.modifications++;
        return true;
    }

    @Override
    public void clear() {
        Arrays.fill(this.elements, null);
        this.size = 0;
        this.used = 0;
        this.modifications++;
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Object element : this.elements) {
            if (element != null && element != REMOVED) {
                // Sums identity hash codes, with the null marker counted as
                // System.identityHashCode(null), which is 0, so the result depends only on the set
                // of live elements.
                hash += System.identityHashCode(element == NULL_ELEMENT ? null : element);
            }
        }
        return hash;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<>() {
            private int expectedModifications = IdentityArraySet.this.modifications;
            // The iterator visits slots in array order, so iteration order follows the hash layout
            // rather than insertion order.
            private int next = findNext(0);
            private int current = -1;

            @Override
            public boolean hasNext() {
                checkForModification();
                return this.next >= 0;
            }

            @Override
            public T next() {
                checkForModification();
                if (this.next < 0) {
                    throw new NoSuchElementException();
                }
                this.current = this.next;
                this.next = findNext(this.current + 1);
                Object value = IdentityArraySet.this.elements[this.current];
                @SuppressWarnings("unchecked")
                T result = (T) (value == NULL_ELEMENT ? null : value);
                return result;
            }

            @Override
            public void remove() {
                checkForModification();
                if (this.current < 0) {
                    throw new IllegalStateException();
                }
                // Removes through the set so size and the counter stay correct, then
                // resynchronises. A tombstone moves nothing, so the precomputed next index stays
                // valid.
                IdentityArraySet.this.remove(IdentityArraySet.this.elements[this.current] == NULL_ELEMENT
                        ? null
                        : IdentityArraySet.this.elements[this.current]);
                this.expectedModifications = IdentityArraySet.this.modifications;
                this.current = -1;
            }

            private void checkForModification() {
                if (this.expectedModifications != IdentityArraySet.this.modifications) {
                    throw new ConcurrentModificationException();
                }
            }
        };
    }

    private int find(Object value) {
        int index = hash(value) & this.mask;
        while (true) {
            Object element = this.elements[index];
            // A null slot ends the probe chain. Tombstones are stepped over because they never
            // equal a stored value.
            if (element == null) {
                return -1;
            }
            if (element == value) {
                return index;
            }
            index = (index + 1) & this.mask;
        }
    }

    private int findNext(int index) {
        while (index < this.elements.length) {
            Object element = this.elements[index];
            if (element != null && element != REMOVED) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Reinserts only live values, so tombstones disappear and used equals size afterwards.
     * modifications is not changed here.
     */
    private void resize(int capacity) {
        Object[] previous = this.elements;
        this.elements = new Object[capacity];
        this.mask = capacity - 1;
        this.maxFill = capacity * 2 / 3;
        this.used = 0;

        for (Object value : previous) {
            if (value == null || value == REMOVED) {
                continue;
            }
            int index = hash(value) & this.mask;
            while (this.elements[index] != null) {
                index = (index + 1) & this.mask;
            }
            this.elements[index] = value;
            this.used++;
        }
    }

    /**
     * Mixes the identity hash so that its high bits affect the low bits kept by the mask; without
     * this, clustered identity hashes would give long probe runs.
     */
    private static int hash(Object value) {
        int hash = System.identityHashCode(value);
        hash ^= hash >>> 16;
        hash *= 0x7feb352d;
        return hash ^ (hash >>> 15);
    }
}
