package org.galderen.jeirewired.fabric12111.shared.jeirewired;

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

    // Returns null when the elements cannot be ordered by unique sorted index
    private static List<IListElement<?>> orderFused(List<IListElement<?>> candidates) {
        int size = candidates.size();
        if (size == 0) {
            return List.of();
        }
        if (size > MAX_RANK + 1) {
            return null;
        }

        Scratch local = SCRATCH.get();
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

            if (ordered) {
                return new ArrayList<>(candidates);
            }

            // Walk the bitset in ascending rank order
            ArrayList<IListElement<?>> result = new ArrayList<>(size);
            int words = (maximum + 64) >>> 6;
            for (int word = 0; word < words; word++) {
                long selected = scratch.bits[word];
                while (selected != 0L) {
                    int rank = (word << 6) + Long.numberOfTrailingZeros(selected);
                    result.add(scratch.byRank[rank]);
                    scratch.byRank[rank] = null;
                    selected &= selected - 1L;
                }
                scratch.bits[word] = 0L;
            }
            return result;
        } finally {
            // Reset the scratch buffers for reuse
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

    private static final class Scratch {
        int[] ranks = new int[0];
        IListElement<?>[] byRank = new IListElement<?>[0];
        long[] bits = new long[0];
        boolean busy;

        void grow(int required) {
            if (required <= byRank.length) {
                return;
            }
            int capacity = Math.min(MAX_RANK + 1, Math.max(required, byRank.length * 2));
            byRank = Arrays.copyOf(byRank, capacity);
            bits = Arrays.copyOf(bits, (capacity + 63) >>> 6);
        }
    }
}
