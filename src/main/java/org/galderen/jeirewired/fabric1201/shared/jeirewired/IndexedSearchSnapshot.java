/*
 * Represents a set of JEI list elements as a bitset over a dense table indexed by each element's
 * created index. domain builds that table from the full element list, and capture turns a match
 * set into bits against it. The resulting snapshot answers size, membership and iteration from the
 * bits alone. Both builders return null when an element is not exactly ListElement, has an index
 * outside the table, or collides with another element.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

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
        return domain(elements.toArray(IListElement[]::new));
    }

    /**
     * The table grows by doubling, capped at 65,536, and is then trimmed to the highest index plus
     * one; e.g. created indices 0 and 5 grow length 2 to 6, and max 5 keeps it. The same reference
     * repeated at one index is accepted, but a different element there is not.
     */
    public static IListElement<?>[] domain(IListElement<?>[] elements) {
        IListElement<?>[] domain = new IListElement[elements.length];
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
                domain = Arrays.copyOf(domain, Math.min(65_536, Math.max(id + 1, doubled)));
            }

            if (domain[id] != null && domain[id] != element) {
                return null;
            }

            domain[id] = element;
            max = Math.max(max, id);
        }

        return max + 1 == domain.length ? domain : Arrays.copyOf(domain, max + 1);
    }

    public static IndexedSearchSnapshot capture(
            IListElement<?>[] domain,
            Set<IListElement<?>> matches
    ) {
        if (domain == null) {
            return null;
        }

        // One bit per table slot, rounded up to whole 64-bit words.
        long[] bits = new long[(domain.length + 63) >>> 6];

        for (IListElement<?> element : matches) {
            if (element == null) {
                return null;
            }

            int id = element.getCreatedIndex();

            if (id < 0 || id >= domain.length || domain[id] != element) {
                return null;
            }

            // Java masks a long shift to its low six bits, so 1L << id sets bit id mod 64 within
            // word id / 64.
            bits[id >>> 6] |= 1L << id;
        }

        // Size is taken from the input set rather than counted from the bits.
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

            // Membership is by reference: an element at the same index that is not the table's own
            // instance is reported absent.
            return id >= 0
                    && id < domain.length
                    && domain[id] == element
                    && (bits[id >>> 6] & (1L << id)) != 0L;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Sums identity hash codes rather than the elements' own hashCode values.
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

                // Takes the lowest set bit and then clears it, so iteration runs in ascending
                // created index; e.g. a word 0b1010 yields ids 1 and then 3.
                int id = (word << 6) + Long.numberOfTrailingZeros(remaining);
                remaining &= remaining - 1L;

                return domain[id];
            }
        };
    }
}
