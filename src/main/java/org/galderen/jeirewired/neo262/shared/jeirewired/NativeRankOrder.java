package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

/**
 * Reorders list elements by sorted index using a bitset over ranks 0..0xFFFF. Returns null
 * whenever it can't, so callers need another path.
 */
public final class NativeRankOrder {
    private static final int MAX_RANK = 0xFFFF;
    /**
     * Fused ordering is on unless the system property jeirewired.disableFusedRankOrder is true.
     */
    private static final boolean FUSED = !Boolean.getBoolean("jeirewired.disableFusedRankOrder");
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private NativeRankOrder() {
    }

    /**
     * True only if every element is exactly ListElement, not a subclass, and indices strictly rise
     * within 0..0xFFFF. Duplicates and negatives fail; an empty list passes.
     */
    public static boolean initiallyOrdered(List<IListElement<?>> candidates) {
        int previous = -1;
        for (IListElement<?> candidate : candidates) {
            if (candidate.getClass() != ListElement.class) {
                return false;
            }
            int index = candidate.getSortedIndex();
            if (index <= previous || index > MAX_RANK) {
                return false;
            }
            previous = index;
        }
        return true;
    }

    /**
     * Returns null for a foreign element class, a rank outside 0..0xFFFF, a repeated rank, or more
     * than 65536 elements.
     */
    public static List<IListElement<?>> order(List<IListElement<?>> candidates) {
        return FUSED ? orderFused(candidates) : orderLegacy(candidates);
    }

    private static List<IListElement<?>> orderFused(List<IListElement<?>> candidates) {
        int count = candidates.size();
        if (count == 0) {
            return List.of();
        }
        // More than 65536 elements can't all have distinct ranks in 0..0xFFFF.
        if (count > 65536) {
            return null;
        }
        Scratch owner = SCRATCH.get();
        // If this thread's scratch is already in use, a fresh one keeps the nested call from
        // overwriting it.
        Scratch scratch = owner.busy ? new Scratch() : owner;
        scratch.busy = true;
        int maximum = -1;
        int previous = -1;
        boolean ordered = true;
        // Bucket elements by rank in a bitset, then read them back in rank order.
        try {
            scratch.grow(Math.max(32, count));
            for (int i = 0; i < count; i++) {
                IListElement<?> candidate = candidates.get(i);
                if (candidate.getClass() != ListElement.class)
                    return null;
                int rank = candidate.getSortedIndex();
                if (rank < 0 || rank > MAX_RANK)
                    return null;
                scratch.grow(rank + 1);
                // Duplicate detection relies on byRank being all null on entry, which the finally
                // block restores.
                if (scratch.byRank[rank] != null)
                    return null;
                scratch.byRank[rank] = candidate;
                // A long shift uses only the low six bits, so this sets bit rank mod 64 in word
                // rank / 64.
                scratch.bits[rank >>> 6] |= 1L << rank;
                maximum = Math.max(maximum, rank);
                if (rank <= previous)
                    ordered = false;
                previous = rank;
            }
            // Already ascending input is copied without reading the bitset; finally still clears
            // it.
            if (ordered)
                return new ArrayList<>(candidates);
            ArrayList<IListElement<?>> result = new ArrayList<>(count);
            // Number of words covering ranks 0..maximum: maximum 127 gives 2, and maximum -1 gives
            // 0.
            int words = (maximum + 64) >>> 6;
            for (int word = 0; word < words; word++) {
                long value = scratch.bits[word];
                while (value != 0L) {
                    // Takes the lowest set bit first, so ranks come out ascending; value &= value
                    // - 1 then clears it.
                    int rank = (word << 6) + Long.numberOfTrailingZeros(value);
                    result.add(scratch.byRank[rank]);
                    scratch.byRank[rank] = null;
                    value &= value - 1L;
                }
                scratch.bits[word] = 0L;
            }
            return result;
        } finally {
            // Clears every slot written, including after an early null return, so the next call
            // starts empty.
            int words = (maximum + 64) >>> 6;
            for (int word = 0; word < words; word++) {
                long value = scratch.bits[word];
                while (value != 0L) {
                    scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(value)] = null;
                    value &= value - 1L;
                }
                scratch.bits[word] = 0L;
            }
            scratch.busy = false;
        }
    }

    private static List<IListElement<?>> orderLegacy(List<IListElement<?>> candidates) {
        int count = candidates.size();
        if (count == 0) {
            return List.of();
        }
        if (count > 65536) {
            return null;
        }
        Scratch scratch = SCRATCH.get();
        if (scratch.ranks.length < count) {
            scratch.ranks = new int[count];
        }
        int maximum = -1;
        // Ranks are checked and recorded first so the arrays are sized once, to the largest rank.
        for (int i = 0; i < count; i++) {
            IListElement<?> candidate = candidates.get(i);
            if (candidate.getClass() != ListElement.class) {
                return null;
            }
            int rank = candidate.getSortedIndex();
            if (rank < 0 || rank > MAX_RANK) {
                return null;
            }
            scratch.ranks[i] = rank;
            maximum = Math.max(maximum, rank);
        }
        if (scratch.byRank.length <= maximum) {
            scratch.byRank = new IListElement[maximum + 1];
        }
        int words = (maximum + 64) >>> 6;
        if (scratch.bits.length < words) {
            scratch.bits = new long[words];
        }
        try {
            for (int i = 0; i < count; i++) {
                int rank = scratch.ranks[i];
                if (scratch.byRank[rank] != null) {
                    return null;
                }
                scratch.byRank[rank] = candidates.get(i);
                scratch.bits[rank >>> 6] |= 1L << rank;
            }
            ArrayList<IListElement<?>> result = new ArrayList<>(count);
            for (int word = 0; word < words; word++) {
                long value = scratch.bits[word];
                while (value != 0L) {
                    result.add(scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(value)]);
                    value &= value - 1L;
                }
            }
            return result;
        } finally {
            for (int word = 0; word < words; word++) {
                long value = scratch.bits[word];
                while (value != 0L) {
                    scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(value)] = null;
                    value &= value - 1L;
                }
                scratch.bits[word] = 0L;
            }
        }
    }

    private static final class Scratch {
        int[] ranks = new int[0];
        IListElement<?>[] byRank = new IListElement[0];
        long[] bits = new long[0];
        boolean busy;

        void grow(int required) {
            if (required <= this.byRank.length) {
                return;
            }
            // Doubles, capped at 65536 slots, the most a rank up to 0xFFFF needs; bits keeps one
            // long per 64 slots.
            int capacity = Math.min(65536, Math.max(required, this.byRank.length * 2));
            this.byRank = Arrays.copyOf(this.byRank, capacity);
            this.bits = Arrays.copyOf(this.bits, (capacity + 63) >>> 6);
        }
    }
}
