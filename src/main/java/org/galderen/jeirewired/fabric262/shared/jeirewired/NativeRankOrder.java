package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

/**
 * Orders list elements by getSortedIndex using a bitset bucket. Returns null when it cannot: a
 * subclass of ListElement, a rank outside 0..65535, a repeated rank, or too many elements.
 */
public final class NativeRankOrder {
    /**
     * Caps the scratch arrays at 65536 slots and 1024 bitset words.
     */
    private static final int MAX_RANK = (1 << 16) - 1;
    private static final boolean FUSED = !Boolean.getBoolean("jeirewired.disableFusedRankOrder");
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private NativeRankOrder() {
    }

    /**
     * True only when every element is exactly ListElement and ranks strictly increase within
     * range; an empty list is true.
     */
    public static boolean initiallyOrdered(List<IListElement<?>> elements) {
        int previous = -1;
        for (var element : elements) {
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

    // Buckets elements by sorted index into a bitset, then reads them back in rank order.
    private static List<IListElement<?>> orderFused(List<IListElement<?>> candidates) {
        int size = candidates.size();
        if (size == 0) {
            return List.of();
        }
        // More than 65536 elements cannot all have distinct ranks in range.
        if (size > (MAX_RANK + 1)) {
            return null;
        }

        Scratch local = SCRATCH.get();
        // A nested call on the same thread finds the scratch busy and uses a fresh one, leaving
        // the outer call's buffers intact.
        Scratch scratch = local.busy ? new Scratch() : local;
        scratch.busy = true;
        int maximum = -1;
        int previous = -1;
        boolean ordered = true;
        try {
            scratch.grow(Math.max(32, size));
            for (int i = 0; i < size; i++) {
                var element = candidates.get(i);
                if (element.getClass() != ListElement.class) {
                    return null;
                }
                int rank = element.getSortedIndex();
                if (rank < 0 || rank > MAX_RANK) {
                    return null;
                }
                scratch.grow(rank + 1);
                if (scratch.byRank[rank] != null) {
                    return null;
                }
                scratch.byRank[rank] = element;
                // The shift uses only the low 6 bits, so rank 70 sets bit 6 of word 1.
                scratch.bits[rank >>> 6] |= 1L << rank;
                maximum = Math.max(maximum, rank);
                if (rank <= previous) {
                    ordered = false;
                }
                previous = rank;
            }

            if (ordered) {
                // Already in rank order, so the input is copied as-is; finally still clears the
                // marked slots.
                return new ArrayList<>(candidates);
            }

            var result = new ArrayList<IListElement<?>>(size);
            // Word count covering ranks 0..maximum: a maximum of 63 needs 1 word, 64 needs 2.
            int words = (maximum + 64) >>> 6;
            for (int word = 0; word < words; word++) {
                long bits = scratch.bits[word];
                while (bits != 0) {
                    int rank = (word << 6) + Long.numberOfTrailingZeros(bits);
                    result.add(scratch.byRank[rank]);
                    scratch.byRank[rank] = null;
                    bits &= bits - 1;
                }
                scratch.bits[word] = 0;
            }
            return result;
        } finally {
            // Leave the scratch buffers empty for the next call.
            int words = (maximum + 64) >>> 6;
            for (int word = 0; word < words; word++) {
                long bits = scratch.bits[word];
                while (bits != 0) {
                    int rank = (word << 6) + Long.numberOfTrailingZeros(bits);
                    scratch.byRank[rank] = null;
                    bits &= bits - 1;
                }
                scratch.bits[word] = 0;
            }
            scratch.busy = false;
        }
    }

    /**
     * Two passes: the first records ranks and the maximum so the arrays are sized once. This path
     * has no busy guard.
     */
    private static List<IListElement<?>> orderLegacy(List<IListElement<?>> candidates) {
        int size = candidates.size();
        if (size == 0) {
            return List.of();
        }
        if (size > (MAX_RANK + 1)) {
            return null;
        }

        var scratch = SCRATCH.get();
        if (scratch.ranks.length < size) {
            scratch.ranks = new int[size];
        }

        int maximum = -1;
        for (int i = 0; i < size; i++) {
            var element = candidates.get(i);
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
        // Scratch arrays only grow and are kept per thread between calls.
        if (scratch.byRank.length <= maximum) {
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

            var ordered = new ArrayList<IListElement<?>>(size);
            for (int word = 0; word < words; word++) {
                long bits = scratch.bits[word];
                while (bits != 0) {
                    ordered.add(scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(bits)]);
                    bits &= bits - 1;
                }
            }
            return ordered;
        } finally {
            for (int word = 0; word < words; word++) {
                long bits = scratch.bits[word];
                while (bits != 0) {
                    scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(bits)] = null;
                    bits &= bits - 1;
                }
                scratch.bits[word] = 0;
            }
        }
    }

    private static final class Scratch {
        int[] ranks = new int[0];
        IListElement<?>[] byRank = new IListElement<?>[0];
        long[] bits = new long[0];
        boolean busy;

        void grow(int required) {
            if (required <= byRank.length) {
                return;
            }
            // Doubles up to the 65536 cap; bits is sized to ceil(capacity/64) words.
            int capacity = Math.min(MAX_RANK + 1, Math.max(required, byRank.length * 2));
            byRank = Arrays.copyOf(byRank, capacity);
            bits = Arrays.copyOf(bits, (capacity + 63) >>> 6);
        }
    }
}
