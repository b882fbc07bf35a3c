/*
 * Orders JEI list elements by their sorted index: each element goes into an array slot at its
 * rank, a bit mask marks occupied slots, and ranks are read back in ascending order. Only plain
 * ListElement instances with ranks 0 to 65,535 and no repeated rank are handled; otherwise order
 * returns null. The fused path, used unless the system property jeirewired.disableFusedRankOrder
 * is true, fills and checks in one pass and returns a copy when input is already ascending. The
 * legacy path collects ranks first and sizes arrays from the maximum. Both reuse per-thread
 * scratch arrays and clear the slots they set before returning.
 */
package org.galderen.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

public final class NativeRankOrder {
    private static final int MAX_RANK = 65_535;
    private static final boolean FUSED = !Boolean.getBoolean("jeirewired.disableFusedRankOrder");
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private NativeRankOrder() {
    }

    /**
     * True only when every element is a plain ListElement and ranks rise strictly from at least 0
     * to at most 65,535; an empty list gives true.
     */
    public static boolean initiallyOrdered(List<IListElement<?>> elements) {
        int previous = -1;
        for (IListElement<?> element : elements) {
            if (element.getClass() != ListElement.class) return false;
            int rank = element.getSortedIndex();
            if (rank <= previous || rank > MAX_RANK) return false;
            previous = rank;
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
        // A nested call on the same thread finds busy set and gets a fresh Scratch, so the outer
        // call's slots are not overwritten.
        Scratch scratch = local.busy ? new Scratch() : local;
        scratch.busy = true;
        int maximum = -1;
        int previous = -1;
        boolean ordered = true;
        try {
            scratch.grow(Math.max(32, size));
            for (int i = 0; i < size; i++) {
                IListElement<?> element = candidates.get(i);
                if (element.getClass() != ListElement.class) return null;
                int rank = element.getSortedIndex();
                if (rank < 0 || rank > MAX_RANK) return null;
                // Keeps byRank and bits large enough for this rank.
                scratch.grow(rank + 1);
                // A repeated rank gives null; finally still clears what was set.
                if (scratch.byRank[rank] != null) return null;
                scratch.byRank[rank] = element;
                scratch.bits[rank >>> 6] |= 1L << rank;
                maximum = Math.max(maximum, rank);
                if (rank <= previous) ordered = false;
                previous = rank;
            }
            // Strictly ascending input is copied as is, without reading the buckets back.
            if (ordered) return new ArrayList<>(candidates);

            ArrayList<IListElement<?>> result = new ArrayList<>(size);
            // Words covering ranks 0 through maximum; a maximum of 130 gives 3 words.
            int words = (maximum + 64) >>> 6;
            for (int word = 0; word < words; word++) {
                for (long enabled = scratch.bits[word]; enabled != 0L; enabled &= enabled - 1L) {
                    int rank = (word << 6) + Long.numberOfTrailingZeros(enabled);
                    result.add(scratch.byRank[rank]);
                    // Clears while reading, so finally finds these words already zero.
                    scratch.byRank[rank] = null;
                }
                scratch.bits[word] = 0L;
            }
            return result;
        } finally {
            // On early null returns, walks the set bits to clear only slots that were filled;
            // maximum -1 gives zero words.
            int words = (maximum + 64) >>> 6;
            for (int word = 0; word < words; word++) {
                for (long enabled = scratch.bits[word]; enabled != 0L; enabled &= enabled - 1L) {
                    scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(enabled)] = null;
                }
                scratch.bits[word] = 0L;
            }
            // Releases the thread's scratch for the next call.
            scratch.busy = false;
        }
    }

    private static List<IListElement<?>> orderLegacy(List<IListElement<?>> candidates) {
        int size = candidates.size();
        if (size == 0) return List.of();
        if (size > 65_536) return null;
        Scratch scratch = SCRATCH.get();
        // The ranks array only grows and is kept for later calls.
        if (scratch.ranks.length < size) scratch.ranks = new int[size];

        int maximum = -1;
        for (int i = 0; i < size; i++) {
            IListElement<?> element = candidates.get(i);
            if (element.getClass() != ListElement.class) return null;
            int rank = element.getSortedIndex();
            if (rank < 0 || rank > MAX_RANK) return null;
            scratch.ranks[i] = rank;
            maximum = Math.max(maximum, rank);
        }

        // byRank and bits are replaced when too small for the maximum rank and never shrink.
        if (scratch.byRank.length <= maximum) scratch.byRank = new IListElement[maximum + 1];
        int words = (maximum + 64) >>> 6;
        if (scratch.bits.length < words) scratch.bits = new long[words];
        try {
            for (int i = 0; i < size; i++) {
                int rank = scratch.ranks[i];
                // A repeated rank gives null; finally clears every slot set so far.
                if (scratch.byRank[rank] != null) return null;
                scratch.byRank[rank] = candidates.get(i);
                scratch.bits[rank >>> 6] |= 1L << rank;
            }

            ArrayList<IListElement<?>> ordered = new ArrayList<>(size);
            for (int word = 0; word < words; word++) {
                for (long enabled = scratch.bits[word]; enabled != 0L; enabled &= enabled - 1L) {
                    ordered.add(scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(enabled)]);
                }
            }
            return ordered;
        } finally {
            for (int word = 0; word < words; word++) {
                for (long enabled = scratch.bits[word]; enabled != 0L; enabled &= enabled - 1L) {
                    scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(enabled)] = null;
                }
                scratch.bits[word] = 0L;
            }
        }
    }

    /**
     * byRank and bits stay all null and all zero between calls, which both order paths rely on to
     * detect repeated ranks; ranks is used only by the legacy path.
     */
    private static final class Scratch {
        int[] ranks = new int[0];
        IListElement<?>[] byRank = new IListElement[0];
        long[] bits = new long[0];
        boolean busy;

        void grow(int required) {
            if (required <= byRank.length) return;
            // Doubles with a cap of 65,536; length 32 with required 33 gives 64, and bits gets one
            // word per 64 slots.
            int capacity = Math.min(65_536, Math.max(required, byRank.length * 2));
            byRank = Arrays.copyOf(byRank, capacity);
            bits = Arrays.copyOf(bits, (capacity + 63) >>> 6);
        }
    }
}
