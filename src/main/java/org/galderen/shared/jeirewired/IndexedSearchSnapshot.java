/*
 * Stores a set of JEI list elements as a bit mask over a domain array indexed by each element's
 * created index, so membership and iteration are bit tests rather than hashing. domain builds that
 * array from all candidate elements, accepting only plain ListElement instances with distinct
 * indices below 65,536, and capture turns a matching subset into bits. Either returns null when an
 * element does not fit, leaving callers to keep their own set. Iteration yields elements in
 * ascending created index, and size is the count of the set passed to capture.
 */
package org.galderen.shared.jeirewired;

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

    public static IListElement<?>[] domain(IListElement<?>[] elements) {
        IListElement<?>[] domain = new IListElement[elements.length];
        int max = -1;
        for (IListElement<?> element : elements) {
            if (element == null || element.getClass() != ListElement.class) return null;
            int id = element.getCreatedIndex();
            if (id < 0 || id >= 65_536) return null;
            // Grows by doubling, at least to id + 1 and capped at 65,536; for example length 4 and
            // id 9 gives max(10, 8) = 10.
            if (id >= domain.length) domain = Arrays.copyOf(domain, Math.min(65_536, Math.max(id + 1, Math.max(1, domain.length << 1))));
            // The same element seen twice is allowed; a different element claiming a taken index
            // gives null.
            if (domain[id] != null && domain[id] != element) return null;
            domain[id] = element;
            max = Math.max(max, id);
        }
        // Trims unused trailing slots so the length is the highest index plus one; gaps stay null,
        // and empty input returns an empty array.
        return max + 1 == domain.length ? domain : Arrays.copyOf(domain, max + 1);
    }

    public static IndexedSearchSnapshot capture(IListElement<?>[] domain, Set<IListElement<?>> matches) {
        if (domain == null) return null;
        // One long per 64 indices, rounded up; 130 domain slots need 3 words.
        long[] bits = new long[(domain.length + 63) >>> 6];
        for (IListElement<?> element : matches) {
            if (element == null) return null;
            int id = element.getCreatedIndex();
            // Each match must be the very object stored at its index in the domain, otherwise
            // null.
            if (id < 0 || id >= domain.length || domain[id] != element) return null;
            // Java uses only the low six bits of a long shift distance, so this sets bit id % 64
            // in word id / 64; id 70 sets bit 6 of word 1.
            bits[id >>> 6] |= 1L << id;
        }
        return new IndexedSearchSnapshot(domain, bits, matches.size());
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean contains(Object value) {
        if (!(value instanceof IListElement<?> element)) return false;
        int id = element.getCreatedIndex();
        // The identity check against the domain rejects a different element reporting the same
        // index.
        return id >= 0 && id < domain.length && domain[id] == element && (bits[id >>> 6] & (1L << id)) != 0L;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Each member contributes its identity hash code, so the result does not depend on the
        // elements' own hashCode.
        for (IListElement<?> element : this) hash += System.identityHashCode(element);
        return hash;
    }

    @Override
    public Iterator<IListElement<?>> iterator() {
        return new Iterator<>() {
            int word;
            // remaining holds the bits of the current word not yet returned.
            long remaining = bits.length == 0 ? 0L : bits[0];

            @Override
            public boolean hasNext() {
                while (remaining == 0L && word + 1 < bits.length) remaining = bits[++word];
                return remaining != 0L;
            }

            @Override
            public IListElement<?> next() {
                if (!hasNext()) throw new NoSuchElementException();
                // The lowest set bit gives the next index, then it is cleared; remaining 0b1010 in
                // word 2 yields id 129 and leaves 0b1000.
                int id = (word << 6) + Long.numberOfTrailingZeros(remaining);
                remaining &= remaining - 1L;
                return domain[id];
            }
        };
    }
}
