/*
 * Represents a set of JEI list elements as a bitset over their created indexes. domain builds an
 * index-to-element table, or returns null when the elements cannot be indexed. capture marks a set
 * of matches in that table, giving a read-only set whose contains is an array lookup plus a bit
 * test and whose iterator yields elements in ascending index order.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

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
			// Only exact ListElement instances qualify, ids must lie in 0..65535, and two distinct
			// elements sharing an id make the table unusable.
			if (element == null || element.getClass() != ListElement.class) {
				return null;
			}

			int id = element.getCreatedIndex();
			if (id < 0 || id >= (1 << 16)) {
				return null;
			}

			if (id >= domain.length) {
				int doubled = Math.max(1, domain.length << 1);
				// The table doubles, growing at least to id + 1 and at most to 65536 slots; slots
				// for unseen ids stay null.
				domain = Arrays.copyOf(domain, Math.min(1 << 16, Math.max(id + 1, doubled)));
			}

			if (domain[id] != null && domain[id] != element) {
				return null;
			}

			domain[id] = element;
			max = Math.max(max, id);
		}

		// The table is trimmed to the highest id seen, so an empty input gives an empty table.
		return max + 1 == domain.length ? domain : Arrays.copyOf(domain, max + 1);
	}

	public static IndexedSearchSnapshot capture(IListElement<?>[] domain, Set<IListElement<?>> matches) {
		if (domain == null) {
			return null;
		}

		long[] bits = new long[(domain.length + 63) >>> 6];
		for (IListElement<?> match : matches) {
			if (match == null) {
				return null;
			}

			int id = match.getCreatedIndex();
			if (id < 0 || id >= domain.length || domain[id] != match) {
				return null;
			}

			// Java masks a long shift to six bits, so id 70 sets bit 6 of word 1.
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
		if (value instanceof IListElement<?> element) {
			int id = element.getCreatedIndex();
			return id >= 0 && id < domain.length && domain[id] == element && (bits[id >>> 6] & (1L << id)) != 0;
		}

		return false;
	}

	@Override
	public int hashCode() {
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
			long remaining = bits.length == 0 ? 0 : bits[0];

			@Override
			public boolean hasNext() {
				while (remaining == 0 && word + 1 < bits.length) {
					remaining = bits[++word];
				}

				return remaining != 0;
			}

			@Override
			public IListElement<?> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}

				// The lowest set bit gives the id, and remaining & (remaining - 1) clears it: word
				// 0 holding 0b1010 yields ids 1, then 3.
				int id = (word << 6) + Long.numberOfTrailingZeros(remaining);
				remaining &= remaining - 1;
				return domain[id];
			}
		};
	}
}
