/*
 * Represents a set of JEI list elements as a bitmask over a dense array indexed by each element's
 * created index, giving constant-time membership and ordered iteration. domain builds that array
 * once from all elements and returns null when any element cannot be indexed. capture then turns a
 * match set into bits against that domain, and it also returns null for any element outside the
 * domain. contains and the iterator both read through the domain slot and check it by reference.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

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
        return domain(elements.toArray(IListElement<?>[]::new));
    }

    /**
     * Requires every element to be exactly ListElement, with a created index in [0, 65536), and no
     * two distinct elements may share an index; the same element repeated is allowed.
     */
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
                // Grows to the larger of double the length and id + 1, capped at 65536. Example:
                // length 2 meeting id 5 grows to max(6, 4) = 6.
                int doubled = Math.max(1, domain.length << 1);
                domain = Arrays.copyOf(domain, Math.min(65_536, Math.max(id + 1, doubled)));
            }
            if (domain[id] != null && domain[id] != element) {
                return null;
            }
            domain[id] = element;
            max = Math.max(max, id);
        }
        // Trims to the highest index seen plus one, so empty input yields an empty array.
        return max + 1 == domain.length ? domain : Arrays.copyOf(domain, max + 1);
    }

    public static IndexedSearchSnapshot capture(IListElement<?>[] domain, Set<IListElement<?>> matches) {
        if (domain == null) {
            return null;
        }
        // One long covers 64 slots, rounded up: 130 slots need 3 words.
        long[] bits = new long[(domain.length + 63) >>> 6];
        for (IListElement<?> element : matches) {
            if (element == null) {
                return null;
            }
            int id = element.getCreatedIndex();
            if (id < 0 || id >= domain.length || domain[id] != element) {
                return null;
            }
            // Java masks a long shift count to its low 6 bits, so 1L << id sets bit id % 64 of
            // word id / 64.
            bits[id >>> 6] |= 1L << id;
        }
        // size is taken from matches rather than counted from the set bits.
        return new IndexedSearchSnapshot(domain, bits, matches.size());
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean contains(Object value) {
        if (value instanceof IListElement<?> element) {
            int id = element.getCreatedIndex();
            return id >= 0
                && id < domain.length
                && domain[id] == element
                && (bits[id >>> 6] & (1L << id)) != 0L;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Sums the identity hash codes of the members rather than calling their hashCode.
        int hash = 0;
        for (IListElement<?> element : this) {
            hash += System.identityHashCode(element);
        }
        return hash;
    }

    @Override
    public Iterator<IListElement<?>> iterator() {
        return new Iterator<>() {
            int word;
            long remaining = bits.length == 0 ? 0L : bits[0];

            @Override
            public boolean hasNext() {
                // Skips empty words until it finds a set bit or reaches the end of the array.
                while (remaining == 0L && word + 1 < bits.length) {
                    remaining = bits[++word];
                }
                return remaining != 0L;
            }

            @Override
            public IListElement<?> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Example: in word 1 with remaining 0b101, this yields id 64. The next line clears
                // the lowest bit, leaving 0b100, which then yields id 66.
                int id = (word << 6) + Long.numberOfTrailingZeros(remaining);
                remaining &= remaining - 1L;
                return domain[id];
            }
        };
    }
}
