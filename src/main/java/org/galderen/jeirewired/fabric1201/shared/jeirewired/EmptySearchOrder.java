/*
 * Caches one NativeRankOrder.order result and returns it while get is passed the same domain array
 * and the cached elements still report strictly rising sortedIndex values; otherwise it drops the
 * cache and rebuilds it from currentOrder, or returns null.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

/** Reuses the empty-query order only while its sortedIndex values stay valid. */
public final class EmptySearchOrder {
  private static final boolean ENABLED =
      !Boolean.getBoolean("jeirewired.disableEmptyOrderCache");
  private IListElement<?>[] domain;
  private List<IListElement<?>> sorted;

  public List<IListElement<?>> get(
      IListElement<?>[] currentDomain,
      Collection<IListElement<?>> currentOrder) {
    if (!ENABLED || currentDomain == null) {
      invalidate();
      return null;
    }
    // domain is compared by reference, so an equal but new array forces a rebuild.
    if (domain == currentDomain && sorted != null && unchangedOrder(sorted)) {
      return sorted;
    }
    invalidate();
    // Only sizes 256 to 65536 are ordered; 65536 is the most elements that fit the strictly rising
    // 0 to 65535 indices that unchangedOrder allows.
    if (currentOrder.size() < 256 || currentOrder.size() > 65536) {
      return null;
    }
    List<IListElement<?>> updated = NativeRankOrder.order(new ArrayList<>(currentOrder));
    if (updated != null) {
      domain = currentDomain;
      sorted = Collections.unmodifiableList(updated);
    }
    return sorted;
  }

  private static boolean unchangedOrder(List<IListElement<?>> order) {
    int last = -1;
    for (IListElement<?> element : order) {
      int index = element.getSortedIndex();
      if (index <= last || index > 65535) {
        return false;
      }
      last = index;
    }
    return true;
  }

  public void invalidate() {
    domain = null;
    sorted = null;
  }
}
