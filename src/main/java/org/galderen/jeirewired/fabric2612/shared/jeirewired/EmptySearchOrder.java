/*
 * Caches the element order for an empty search, keyed by the identity of the domain array passed
 * to `get`. A cached order is reused only while each element's sorted index is still strictly
 * increasing and at most 0xFFFF. Otherwise the cache is cleared and rebuilt through
 * `NativeRankOrder`, but only for sources of 256 to 65,536 elements; otherwise `get` returns null.
 * The `jeirewired.disableEmptyOrderCache` system property turns the cache off.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

public final class EmptySearchOrder {
	private static final boolean ENABLED =
		!Boolean.getBoolean("jeirewired.disableEmptyOrderCache");

	private IListElement<?>[] domain;
	private List<IListElement<?>> sorted;

	public List<IListElement<?>> get(
		IListElement<?>[] currentDomain,
		Collection<IListElement<?>> source
	) {
		if (!ENABLED || currentDomain == null) {
			invalidate();
			return null;
		}
		if (domain == currentDomain && sorted != null && unchangedOrder(sorted)) {
			return sorted;
		}
		invalidate();
		if (source.size() < 256 || source.size() > 65_536) {
			return null;
		}
		// A null order leaves the cache empty, so `get` returns null.
		List<IListElement<?>> order = NativeRankOrder.order(new ArrayList<>(source));
		if (order != null) {
			domain = currentDomain;
			sorted = Collections.unmodifiableList(order);
		}
		return sorted;
	}

	private static boolean unchangedOrder(List<IListElement<?>> elements) {
		int previous = -1;
		for (IListElement<?> element : elements) {
			int rank = element.getSortedIndex();
			if (rank <= previous || rank > 0xFFFF) {
				return false;
			}
			previous = rank;
		}
		return true;
	}

	public void invalidate() {
		domain = null;
		sorted = null;
	}
}
