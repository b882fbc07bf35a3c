/*
 * Represents one search result as a bitset over a table of list elements indexed by their created
 * index, which gives membership tests by reference. domain builds that table from the full element
 * set. It returns null if any element is null, is not exactly ListElement, has an index outside
 * 0..65,535, or shares an index with a different element. capture then sets one bit per match,
 * returning null if a match is absent from the table. Iteration walks the set bits in ascending
 * index order.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

/**
 * Compact exact view of a search result backed by JEI's element creation index.
 */
public final class IndexedSearchSnapshot extends AbstractSet<IListElement<?>> {
    private final IListElement<?>[] domain;
    private final long[] bits;
    private final int size;

    private IndexedSearchSnapshot(IListElement<?>[] domain, long[] bits, int size) {
        this.domain = domain;
        this.bits = bits;
        this.size = size;
    }

    public static IListElement<?>[] domain(Collection<IListElement<?>> elements) {
        return domain(elements.toArray(IListElement[]::new));
    }

    public static IListElement<?>[] domain(IListElement<?>[] elements) {
        IListElement<?>[] domain = new IListElement<?>[elements.length];
        int max = -1;
        for (IListElement<?> element : elements) {
            if (element == null || element.getClass() != ListElement.class) {
                return null;
            }
            int id = element.getCreatedIndex();
            if (id < 0 || id >= 65_536) {
                return null;
            }
            if (id >= domain.length) {
                int doubled = Math.max(1, domain.length << 1);
                // Growth doubles the table but always reaches at least id + 1 and never exceeds
                // 65,536 slots; unused slots stay null.
                domain = Arrays.copyOf(domain, Math.min(65_536, Math.max(id + 1, doubled)));
            }
            if (domain[id] != null && domain[id] != element) {
                return null;
            }
            domain[id] = element;
            max = Math.max(max, id);
        }
        // Trims to the highest index seen, so an empty input gives an empty table.
        return max + 1 == domain.length ? domain : Arrays.copyOf(domain, max + 1);
    }

    public static IndexedSearchSnapshot capture(IListElement<?>[] domain, Set<IListElement<?>> matches) {
        if (domain == null) {
            return null;
        }
        // One long per 64 slots, rounded up: 130 slots need 3 words.
        long[] bits = new long[domain.length + 63 >>> 6];
        for (IListElement<?> element : matches) {
            if (element == null) {
                return null;
            }
            int id = element.getCreatedIndex();
            if (id < 0 || id >= domain.length || domain[id] != element) {
                return null;
            }
            // The shift uses only the low six bits of id, so id 70 sets bit 6 of word 1.
            bits[id >>> 6] |= 1L << id;
        }
        // The count is taken from matches rather than counted from the bits.
        return new IndexedSearchSnapshot(domain, bits, matches.size());
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public boolean contains(Object value) {
        if (value instanceof IListElement<?> element) {
            int id = element.getCreatedIndex();
            return id >= 0 && id < this.domain.length && this.domain[id] == element
                    && (this.bits[id >>> 6] & (1L << id)) != 0L;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Sums the identity hash codes of members instead of their hashCode values.
        for (IListElement<?> element : this) {
            hash += System.identityHashCode(element);
        }
        return hash;
    }

    @Override
    public Iterator<IListElement<?>> iterator() {
        return new Iterator<>() {
            int word;
            // remaining holds the bits of the current word not yet returned.
            long remaining = IndexedSearchSnapshot.this.bits.length == 0 ? 0L : IndexedSearchSnapshot.this.bits[0];

            @Override
            public boolean hasNext() {
                while (this.remaining == 0L && this.word + 1 < IndexedSearchSnapshot.this.bits.length) {
                    this.remaining = IndexedSearchSnapshot.this.bits[++this.word];
                }
                return this.remaining != 0L;
            }

            @Override
            public IListElement<?> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                int id = (this.word << 6) + Long.numberOfTrailingZeros(this.remaining);
                // Clears the lowest set bit: remaining 0b1010 in word 1 yields id 65 and leaves
                // 0b1000.
                this.remaining &= this.remaining - 1L;
                return IndexedSearchSnapshot.this.domain[id];
            }
        };
    }
}
