/*
 * Sorts JEI list elements into ascending order of their sorted index using a per-thread bitmap and
 * slot array instead of a comparison sort. Each element is placed in the slot for its rank and its
 * bit is set, and the set bits are then walked word by word to emit the elements. Any input the
 * scheme cannot handle gives null rather than a list, so callers must be ready to sort some other
 * way. Both strategies leave the scratch arrays empty when they return, which the next call on the
 * same thread relies on.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

public final class NativeRankOrder {
    /**
     * Ranks are accepted only in 0..65535, so at most 65536 distinct ranks fit; a larger input
     * fails on its size before any element is read.
     */
    private static final int MAX_RANK = 65535;
    /**
     * True unless the system property jeirewired.disableFusedRankOrder is "true" when the class
     * loads; it fixes which of the two strategies order uses.
     */
    private static final boolean FUSED =
            !Boolean.getBoolean("jeirewired.disableFusedRankOrder");
    /**
     * Each thread gets its own arrays, so they are reused across calls without locking.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private NativeRankOrder() {
    }

    /**
     * Returns true only when every element is exactly ListElement (subclasses fail), ranks
     * strictly increase and none exceeds 65535; starting previous at -1 also rejects negative
     * ranks, and an empty list gives true.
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

    /**
     * Gives null for an element whose class is not ListElement, a rank outside 0..65535, two
     * elements sharing a rank, or more than 65536 elements; otherwise gives a new list in
     * ascending rank.
     */
    public static List<IListElement<?>> order(List<IListElement<?>> candidates) {
        return FUSED ? orderFused(candidates) : orderLegacy(candidates);
    }

    private static List<IListElement<?>> orderFused(List<IListElement<?>> candidates) {
        int size = candidates.size();
        if (size == 0) {
            return List.of();
        }
        if (size > MAX_RANK + 1) {
            return null;
        }
        Scratch local = SCRATCH.get();
        // The thread's scratch is busy only while an earlier call on this same thread is still
        // running, so a nested call gets a throwaway Scratch and cannot overwrite the outer call's
        // slots.
        Scratch scratch = local.busy ? new Scratch() : local;
        scratch.busy = true;
        int maximum = -1;
        int previous = -1;
        boolean ordered = true;
        try {
            // Reserves at least 32 slots, or one per candidate; later grow calls extend the arrays
            // for higher ranks.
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
                // A filled slot means a duplicate rank; returning null here still passes through
                // finally, which empties the slots placed so far.
                if (scratch.byRank[rank] != null) {
                    return null;
                }
                scratch.byRank[rank] = element;
                // A long shift uses only the low six bits of rank, so rank 70 sets bit 6 of word 1
                // (70 >>> 6).
                scratch.bits[rank >>> 6] |= 1L << rank;
                maximum = Math.max(maximum, rank);
                if (rank <= previous) {
                    ordered = false;
                }
                previous = rank;
            }
            // Input that is already strictly ascending is copied as is, which skips the bitmap
            // walk.
            if (ordered) {
                return new ArrayList<>(candidates);
            }
            ArrayList<IListElement<?>> result = new ArrayList<>(size);
            // Number of words covering ranks 0..maximum: maximum 63 gives 1, maximum 64 gives 2.
            int words = (maximum + 64) >>> 6;
            for (int w = 0; w < words; w++) {
                // bits &= bits - 1 drops the lowest set bit and numberOfTrailingZeros gives its
                // position, so ranks come out in ascending order; clearing each slot as it is
                // emitted leaves finally nothing to do on this path.
                for (long bits = scratch.bits[w]; bits != 0L; bits &= bits - 1) {
                    int rank = (w << 6) + Long.numberOfTrailingZeros(bits);
                    result.add(scratch.byRank[rank]);
                    scratch.byRank[rank] = null;
                }
                scratch.bits[w] = 0L;
            }
            return result;
        } finally {
            // On the early returns (null or the ordered copy), clears every slot and bit set so
            // far; maximum -1 gives zero words. Then it releases the scratch for this thread.
            int words = (maximum + 64) >>> 6;
            for (int w = 0; w < words; w++) {
                for (long bits = scratch.bits[w]; bits != 0L; bits &= bits - 1) {
                    scratch.byRank[(w << 6) + Long.numberOfTrailingZeros(bits)] = null;
                }
                scratch.bits[w] = 0L;
            }
            scratch.busy = false;
        }
    }

    private static List<IListElement<?>> orderLegacy(List<IListElement<?>> candidates) {
        int size = candidates.size();
        if (size == 0) {
            return List.of();
        }
        if (size > MAX_RANK + 1) {
            return null;
        }
        // This path uses the thread's scratch directly and never consults the busy flag.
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
            // Ranks are collected first so the arrays can be sized to the largest rank before
            // anything is placed.
            scratch.ranks[i] = rank;
            maximum = Math.max(maximum, rank);
        }

        if (scratch.byRank.length <= maximum) {
            // A fresh array is enough here because the scratch holds no elements between calls.
            scratch.byRank = new IListElement<?>[maximum + 1];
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
                for (long bits = scratch.bits[word]; bits != 0L; bits &= bits - 1) {
                    ordered.add(scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(bits)]);
                }
            }
            return ordered;
        } finally {
            for (int word = 0; word < words; word++) {
                for (long bits = scratch.bits[word]; bits != 0L; bits &= bits - 1) {
                    scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(bits)] = null;
                }
                scratch.bits[word] = 0L;
            }
        }
    }

    /**
     * byRank holds one element per rank, bits keeps one bit per rank (64 per long), and ranks is
     * used only by the legacy path.
     */
    private static final class Scratch {
        int[] ranks = new int[0];
        IListElement<?>[] byRank = new IListElement<?>[0];
        long[] bits = new long[0];
        boolean busy;

        void grow(int required) {
            if (required <= byRank.length) {
                return;
            }
            // Jumps to the required size or doubles, capped at 65536: length 32 with required 100
            // gives 100, and length 100 with required 101 gives 200; bits is then resized to cover
            // it, for example 200 slots need 4 words.
            int capacity = Math.min(MAX_RANK + 1, Math.max(required, byRank.length * 2));
            byRank = Arrays.copyOf(byRank, capacity);
            bits = Arrays.copyOf(bits, (capacity + 63) >>> 6);
        }
    }
}
