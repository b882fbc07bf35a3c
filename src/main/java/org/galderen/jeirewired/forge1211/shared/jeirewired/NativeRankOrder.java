/*
 * Orders JEI list elements by their sorted index with a bitmap over ranks 0..65535 instead of a
 * comparison sort. initiallyOrdered checks whether a list is already strictly ascending. order
 * puts each element in a slot array indexed by rank, sets the matching bit, then walks the set
 * bits from low to high. Both order paths return null when an element is not exactly ListElement,
 * a rank is outside 0..MAX_RANK, two elements share a rank, or there are more than 65,536
 * elements. A per-thread Scratch holds the slot and bit arrays, and touched slots are cleared on
 * exit so the next call starts empty.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

public final class NativeRankOrder {
    private static final int MAX_RANK = 65_535;
    /**
     * Read once at class load; setting the system property jeirewired.disableFusedRankOrder to
     * true routes order through orderLegacy.
     */
    private static final boolean FUSED = !Boolean.getBoolean("jeirewired.disableFusedRankOrder");
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);
    private NativeRankOrder() {}
    /**
     * Every element must be exactly ListElement, not a subclass, with ranks strictly increasing
     * and at most MAX_RANK. Starting prev at -1 also rejects negative ranks. An empty list counts
     * as ordered.
     */
    public static boolean initiallyOrdered(List<IListElement<?>> elements) {
        int prev = -1;
        for (IListElement<?> element : elements) {
            if (element.getClass() != ListElement.class) return false;
            int rank = element.getSortedIndex();
            if (rank <= prev || rank > MAX_RANK) return false;
            prev = rank;
        }
        return true;
    }
    public static List<IListElement<?>> order(List<IListElement<?>> candidates) {
        return FUSED ? orderFused(candidates) : orderLegacy(candidates);
    }
    private static List<IListElement<?>> orderFused(List<IListElement<?>> candidates) {
        int size = candidates.size();
        if (size == 0) return List.of();
        if (size > 65_536) return null;
        Scratch local = SCRATCH.get();
        // A nested call on the same thread gets its own scratch space.
        Scratch scratch = local.busy ? new Scratch() : local;
        scratch.busy = true;
        // usedWords is recomputed inside the loop so that an early null return still lets the
        // finally block clear every bit and slot set so far.
        int max = -1, prev = -1, usedWords = 0;
        boolean sorted = true;
        try {
            scratch.grow(Math.max(32, size));
            for (int i = 0; i < size; i++) {
                IListElement<?> element = candidates.get(i);
                if (element.getClass() != ListElement.class) return null;
                int rank = element.getSortedIndex();
                if (rank < 0 || rank > MAX_RANK) return null;
                scratch.grow(rank + 1);
                // A filled slot means a duplicate rank, which one slot per rank cannot hold, so
                // the whole call gives up.
                if (scratch.byRank[rank] != null) return null;
                scratch.byRank[rank] = element;
                // The shift uses only the low six bits of rank to pick the bit within word
                // rank/64; rank 70 sets bit 6 of word 1.
                scratch.bits[rank >>> 6] |= 1L << rank;
                max = Math.max(max, rank);
                sorted &= rank > prev;
                prev = rank;
                usedWords = max + 64 >>> 6;
            }
            // Input that is already ascending is copied as it is; the finally block still clears
            // the slots and bits filled above.
            if (sorted) return new ArrayList<>(candidates);
            // Walking the set bits in ascending order yields the elements sorted by rank.
            ArrayList<IListElement<?>> ordered = new ArrayList<>(size);
            // For ranks 5, 2, 70, max is 70 and usedWords is (70+64)>>>6 = 2; the walk emits ranks
            // 2 and 5 from word 0, then 70 from word 1.
            usedWords = max + 64 >>> 6;
            for (int w = 0; w < usedWords; w++) {
                // bits &= bits - 1 drops the lowest set bit, and numberOfTrailingZeros gives that
                // bit's position.
                for (long bits = scratch.bits[w]; bits != 0; bits &= bits - 1) {
                    int rank = (w << 6) + Long.numberOfTrailingZeros(bits);
                    ordered.add(scratch.byRank[rank]);
                    // Slots and words are cleared during the walk, so the finally loop later finds
                    // them already zero.
                    scratch.byRank[rank] = null;
                }
                scratch.bits[w] = 0;
            }
            return ordered;
        } finally {
            for (int w = 0; w < usedWords; w++) {
                for (long bits = scratch.bits[w]; bits != 0; bits &= bits - 1) scratch.byRank[(w << 6) + Long.numberOfTrailingZeros(bits)] = null;
                scratch.bits[w] = 0;
            }
            scratch.busy = false;
        }
    }
    /**
     * Reads every rank into scratch.ranks first, so byRank and bits can be sized once from the
     * largest rank before any slot is filled. Returns before the try need no cleanup because
     * nothing has been placed yet.
     */
    private static List<IListElement<?>> orderLegacy(List<IListElement<?>> candidates) {
        int size = candidates.size();
        if (size == 0) return List.of();
        if (size > 65_536) return null;
        Scratch scratch = SCRATCH.get();
        if (scratch.ranks.length < size) scratch.ranks = new int[size];
        int max = -1;
        for (int i = 0; i < size; i++) {
            IListElement<?> element = candidates.get(i);
            if (element.getClass() != ListElement.class) return null;
            int rank = element.getSortedIndex();
            if (rank < 0 || rank > MAX_RANK) return null;
            scratch.ranks[i] = rank;
            max = Math.max(max, rank);
        }
        if (scratch.byRank.length <= max) scratch.byRank = new IListElement[max + 1];
        int words = (max + 64) >>> 6;
        if (scratch.bits.length < words) scratch.bits = new long[words];
        try {
            for (int i = 0; i < size; i++) {
                int rank = scratch.ranks[i];
                if (scratch.byRank[rank] != null) return null;
                scratch.byRank[rank] = candidates.get(i);
                scratch.bits[rank >>> 6] |= 1L << rank;
            }
            ArrayList<IListElement<?>> ordered = new ArrayList<>(size);
            for (int w = 0; w < words; w++) for (long b = scratch.bits[w]; b != 0; b &= b - 1) ordered.add(scratch.byRank[(w << 6) + Long.numberOfTrailingZeros(b)]);
            return ordered;
        } finally {
            for (int w = 0; w < words; w++) {
                for (long b = scratch.bits[w]; b != 0; b &= b - 1) scratch.byRank[(w << 6) + Long.numberOfTrailingZeros(b)] = null;
                scratch.bits[w] = 0;
            }
        }
    }
    /**
     * Reusable per-thread buffers. byRank holds the element at each rank, bits marks filled ranks
     * with one bit each, ranks is used only by orderLegacy, and busy marks the buffers as held by
     * orderFused.
     */
    private static final class Scratch {
        int[] ranks = new int[0];
        IListElement<?>[] byRank = new IListElement[0];
        long[] bits = new long[0];
        boolean busy;
        void grow(int required) {
            if (required <= byRank.length) return;
            // Grows by at least double, capped at 65,536 slots; from 32 slots, a request for 100
            // gives 100 slots and (100+63)>>>6 = 2 bit words.
            int capacity = Math.min(65_536, Math.max(required, byRank.length * 2));
            byRank = Arrays.copyOf(byRank, capacity);
            bits = Arrays.copyOf(bits, (capacity + 63) >>> 6);
        }
    }
}
