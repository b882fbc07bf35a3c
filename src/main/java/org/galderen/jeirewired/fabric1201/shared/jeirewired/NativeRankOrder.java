/*
 * Reorders JEI list elements by their sorted index using a bucket table and a bitset, in time
 * proportional to the element count plus the highest rank. Every path returns null instead of a
 * list when an element is not exactly ListElement, a rank lies outside 0..65,535, two elements
 * share a rank, or there are more than 65,536 elements. order picks the fused or legacy path once
 * per JVM from a system property. Both paths borrow per-thread Scratch arrays that must be empty
 * again when they return.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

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
     * True only when every element is exactly ListElement and ranks strictly rise within
     * 0..65,535; the -1 start makes a negative first rank fail, and an empty list counts as
     * ordered.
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

        if (size > MAX_RANK + 1) {
            return null;
        }

        Scratch local = SCRATCH.get();
        // A nested call on the same thread while the shared scratch is busy gets a private one, so
        // it cannot clear slots the outer call still needs.
        Scratch scratch = local.busy ? new Scratch() : local;
        scratch.busy = true;

        int maximum = -1;
        int previous = -1;
        boolean ordered = true;

        try {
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

                if (scratch.byRank[rank] != null) {
                    return null;
                }

                scratch.byRank[rank] = element;
                scratch.bits[rank >>> 6] |= 1L << rank;
                maximum = Math.max(maximum, rank);

                if (rank <= previous) {
                    ordered = false;
                }

                previous = rank;
            }

            // Input that is already ascending has still been checked for range and duplicates
            // before its copy is returned.
            if (ordered) {
                return new ArrayList<>(candidates);
            }

            ArrayList<IListElement<?>> result = new ArrayList<>(size);
            // Only words up to the highest rank are read; e.g. ranks 3 and 70 give maximum 70 and
            // (70 + 64) >>> 6 = 2 words, emitting rank 3 from word 0 and then 64 + 6 = 70 from
            // word 1.
            int words = (maximum + 64) >>> 6;

            for (int word = 0; word < words; word++) {
                for (long selected = scratch.bits[word]; selected != 0L; selected &= selected - 1L) {
                    int rank = (word << 6) + Long.numberOfTrailingZeros(selected);
                    result.add(scratch.byRank[rank]);
                    scratch.byRank[rank] = null;
                }

                scratch.bits[word] = 0L;
            }

            return result;
        } finally {
            int words = (maximum + 64) >>> 6;

            for (int word = 0; word < words; word++) {
                for (long selected = scratch.bits[word]; selected != 0L; selected &= selected - 1L) {
                    scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(selected)] = null;
                }

                scratch.bits[word] = 0L;
            }

            scratch.busy = false;
        }
    }

    /**
     * Gives the same result as the fused path in two passes. Ranks are gathered first so byRank
     * and bits can be replaced once with arrays sized to the maximum; the table is then filled,
     * checked for duplicates and read in bit order. This path uses the thread's scratch directly,
     * without the busy guard.
     */
    private static List<IListElement<?>> orderLegacy(List<IListElement<?>> candidates) {
        int size = candidates.size();

        if (size == 0) {
            return List.of();
        }

        if (size > MAX_RANK + 1) {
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
                for (long selected = scratch.bits[word]; selected != 0L; selected &= selected - 1L) {
                    ordered.add(scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(selected)]);
                }
            }

            return ordered;
        } finally {
            for (int word = 0; word < words; word++) {
                for (long selected = scratch.bits[word]; selected != 0L; selected &= selected - 1L) {
                    scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(selected)] = null;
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

        /**
         * Growth doubles, capped at 65,536 slots, and keeps bits at one word per 64 slots; the
         * copies keep existing entries and zeros.
         */
        void grow(int required) {
            if (required <= byRank.length) {
                return;
            }

            int capacity = Math.min(65_536, Math.max(required, byRank.length * 2));
            byRank = Arrays.copyOf(byRank, capacity);
            bits = Arrays.copyOf(bits, (capacity + 63) >>> 6);
        }
    }
}
