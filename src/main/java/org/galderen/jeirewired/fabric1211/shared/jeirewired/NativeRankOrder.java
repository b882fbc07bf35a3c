/*
 * Sorts JEI list elements by their sorted index, but only when every element is a plain
 * ListElement with a distinct index from 0 to 65535; otherwise it returns null so the caller can
 * fall back to another sort. order chooses the fused or legacy path from a system property read
 * once when the class loads. Both paths put each element in a per-thread array slot named by its
 * rank and set a matching bit in a bitmap. They then read the bitmap from low to high to emit the
 * elements in rank order. Each path's finally block clears the slots and words it filled, so the
 * thread's scratch arrays are empty again between calls.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

public final class NativeRankOrder {
    /**
     * Highest accepted rank, giving 65536 slots, which is also the largest list either path
     * accepts.
     */
    private static final int MAX_RANK = 0xffff;
    /**
     * True unless the system property jeirewired.disableFusedRankOrder is true when the class
     * loads.
     */
    private static final boolean FUSED = !Boolean.getBoolean("jeirewired.disableFusedRankOrder");
    /**
     * One Scratch per thread, reused across calls so the arrays are not reallocated each time.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private NativeRankOrder() {}

    /**
     * Returns true only if every element is exactly ListElement, so subclasses fail, and the ranks
     * rise strictly up to MAX_RANK. previous starts at -1, so a negative first rank fails. An
     * empty list returns true.
     */
    public static boolean initiallyOrdered(List<IListElement<?>> elements) {
        int previous = -1;
        for (IListElement<?> element : elements) {
            if (element.getClass() != ListElement.class) {
                return false;
            }
            int rank = element.getSortedIndex();
            if (rank <= previous || rank > MAX_RANK) {
                return false;
            }
            previous = rank;
        }
        return true;
    }

    public static List<IListElement<?>> order(List<IListElement<?>> candidates) {
        return FUSED ? orderFused(candidates) : orderLegacy(candidates);
    }

    private static List<IListElement<?>> orderFused(List<IListElement<?>> candidates) {
        int size = candidates.size();
        if (size == 0) {
            return List.of();
        }
        // More elements than distinct ranks means two must share a rank, so null is returned
        // before any scratch work.
        if (size > (MAX_RANK + 1)) {
            return null;
        }

        // A nested call on the same thread gets its own scratch space.
        Scratch local = SCRATCH.get();
        Scratch scratch = local.busy ? new Scratch() : local;
        // Stays busy until the finally block, so a reentrant call on this thread sees the flag and
        // allocates its own Scratch.
        scratch.busy = true;
        int maximum = -1;
        int previous = -1;
        boolean ordered = true;
        try {
            // Pre-sizes to the list length, at least 32; grow below still handles any rank above
            // that.
            scratch.grow(Math.max(32, size));
            for (int i = 0; i < size; i++) {
                IListElement<?> element = candidates.get(i);
                if (element.getClass() != ListElement.class) {
                    return null;
                }

                int rank = element.getSortedIndex();
                if (rank < 0 || rank > MAX_RANK) {
                    return null;
                }

                scratch.grow(rank + 1);
                // A filled slot means two elements share a rank, which slot placement cannot
                // order, so null sends the caller elsewhere.
                if (scratch.byRank[rank] != null) {
                    return null;
                }

                scratch.byRank[rank] = element;
                // Word rank/64 and bit rank%64, because Java masks a long shift to six bits; rank
                // 70 sets bit 6 of word 1.
                scratch.bits[rank >>> 6] |= 1L << rank;
                maximum = Math.max(maximum, rank);
                // Records whether the input is already strictly ascending, which lets the copy
                // below skip the bitmap walk.
                if (rank <= previous) {
                    ordered = false;
                }
                previous = rank;
            }

            if (ordered) {
                // The finally block still clears the slots and bits filled above.
                return new ArrayList<>(candidates);
            }

            // Walk the set bits in ascending order to emit elements sorted by rank.
            ArrayList<IListElement<?>> result = new ArrayList<>(size);
            // Counts the words covering ranks 0 to maximum: a maximum of 70 gives 134>>>6 = 2
            // words, and -1 gives 0.
            int words = (maximum + 64) >>> 6;
            for (int word = 0; word < words; word++) {
                long selected = scratch.bits[word];
                while (selected != 0L) {
                    int rank = (word << 6) + Long.numberOfTrailingZeros(selected);
                    result.add(scratch.byRank[rank]);
                    scratch.byRank[rank] = null;
                    // Clears the lowest set bit, so the next pass finds the next higher rank.
                    selected &= selected - 1L;
                }
                scratch.bits[word] = 0L;
            }
            return result;
        } finally {
            // maximum only covers ranks already stored, so an early null return still clears
            // everything set so far; after the sorted walk the bits are already zero.
            int words = (maximum + 64) >>> 6;
            for (int word = 0; word < words; word++) {
                long selected = scratch.bits[word];
                while (selected != 0L) {
                    scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(selected)] = null;
                    selected &= selected - 1L;
                }
                scratch.bits[word] = 0L;
            }
            scratch.busy = false;
        }
    }

    /**
     * Same result rules as orderFused, but it first records every rank in scratch.ranks, then
     * sizes byRank and bits once from the maximum before filling them. It does not use the busy
     * flag.
     */
    private static List<IListElement<?>> orderLegacy(List<IListElement<?>> candidates) {
        int size = candidates.size();
        if (size == 0) {
            return List.of();
        }
        if (size > (MAX_RANK + 1)) {
            return null;
        }

        Scratch scratch = SCRATCH.get();
        if (scratch.ranks.length < size) {
            scratch.ranks = new int[size];
        }
        int maximum = -1;
        for (int i = 0; i < size; i++) {
            IListElement<?> element = candidates.get(i);
            if (element.getClass() != ListElement.class) {
                return null;
            }

            int rank = element.getSortedIndex();
            if (rank < 0 || rank > MAX_RANK) {
                return null;
            }

            scratch.ranks[i] = rank;
            maximum = Math.max(maximum, rank);
        }

        // Replaces the arrays rather than copying them, since every slot is null between calls.
        if (scratch.byRank.length <= maximum) {
            scratch.byRank = new IListElement[maximum + 1];
        }
        int words = (maximum + 64) >>> 6;
        if (scratch.bits.length < words) {
            scratch.bits = new long[words];
        }

        try {
            for (int i = 0; i < size; i++) {
                int rank = scratch.ranks[i];
                if (scratch.byRank[rank] != null) {
                    return null;
                }
                scratch.byRank[rank] = candidates.get(i);
                scratch.bits[rank >>> 6] |= 1L << rank;
            }

            ArrayList<IListElement<?>> ordered = new ArrayList<>(size);
            for (int word = 0; word < words; word++) {
                long selected = scratch.bits[word];
                while (selected != 0L) {
                    ordered.add(scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(selected)]);
                    selected &= selected - 1L;
                }
            }
            return ordered;
        } finally {
            for (int word = 0; word < words; word++) {
                long selected = scratch.bits[word];
                while (selected != 0L) {
                    scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(selected)] = null;
                    selected &= selected - 1L;
                }
                scratch.bits[word] = 0L;
            }
        }
    }

    /**
     * Per-thread buffers: byRank holds at most one element per rank, bits marks the filled slots,
     * and busy guards the fused path against reentry.
     */
    private static final class Scratch {
        int[] ranks = new int[0];
        IListElement<?>[] byRank = new IListElement[0];
        long[] bits = new long[0];
        boolean busy;

        void grow(int required) {
            if (required <= byRank.length) {
                return;
            }
            // At least doubles, capped at 65536 slots. With 32 slots, rank 100 asks for 101 and
            // gets max(101, 64) = 101; bits keeps one word per 64 slots.
            int capacity = Math.min(MAX_RANK + 1, Math.max(required, byRank.length * 2));
            byRank = Arrays.copyOf(byRank, capacity);
            bits = Arrays.copyOf(bits, (capacity + 63) >>> 6);
        }
    }
}
