package org.galderen.jeirewired.fabric2612.shared.jeirewired;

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

    public static boolean initiallyOrdered(final List<IListElement<?>> elements) {
        int previous = -1;
        for (final IListElement<?> element : elements) {
            if (element.getClass() != ListElement.class) {
                return false;
            }
            final int rank = element.getSortedIndex();
            if (rank <= previous || rank > MAX_RANK) {
                return false;
            }
            previous = rank;
        }
        return true;
    }

    public static List<IListElement<?>> order(final List<IListElement<?>> candidates) {
        return FUSED ? orderFused(candidates) : orderLegacy(candidates);
    }

    private static List<IListElement<?>> orderFused(final List<IListElement<?>> candidates) {
        final int size = candidates.size();
        if (size == 0) {
            return List.of();
        }
        if (size > MAX_RANK + 1) {
            return null;
        }
        final Scratch local = SCRATCH.get();
        final Scratch scratch = local.busy ? new Scratch() : local;
        scratch.busy = true;
        int maximum = -1;
        int previous = -1;
        boolean ordered = true;
        try {
            scratch.grow(Math.max(32, size));
            for (int i = 0; i < size; i++) {
                final IListElement<?> element = candidates.get(i);
                if (element.getClass() != ListElement.class) {
                    return null;
                }
                final int rank = element.getSortedIndex();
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
            final ArrayList<IListElement<?>> result = new ArrayList<>(size);
            for (int word = 0, words = (maximum + 64) >>> 6; word < words; word++) {
                for (long selected = scratch.bits[word]; selected != 0L; selected &= selected - 1L) {
                    final int rank = (word << 6) + Long.numberOfTrailingZeros(selected);
                    result.add(scratch.byRank[rank]);
                    scratch.byRank[rank] = null;
                }
                scratch.bits[word] = 0L;
            }
            return result;
        } finally {
            // Leave the scratch buffers empty on every exit so they can be reused.
            for (int word = 0, words = (maximum + 64) >>> 6; word < words; word++) {
                for (long selected = scratch.bits[word]; selected != 0L; selected &= selected - 1L) {
                    scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(selected)] = null;
                }
                scratch.bits[word] = 0L;
            }
            scratch.busy = false;
        }
    }

    private static List<IListElement<?>> orderLegacy(final List<IListElement<?>> candidates) {
        final int size = candidates.size();
        if (size == 0) {
            return List.of();
        }
        if (size > MAX_RANK + 1) {
            return null;
        }
        final Scratch scratch = SCRATCH.get();
        if (scratch.ranks.length < size) {
            scratch.ranks = new int[size];
        }
        int maximum = -1;
        for (int i = 0; i < size; i++) {
            final IListElement<?> element = candidates.get(i);
            if (element.getClass() != ListElement.class) {
                return null;
            }
            final int rank = element.getSortedIndex();
            if (rank < 0 || rank > MAX_RANK) {
                return null;
            }
            scratch.ranks[i] = rank;
            maximum = Math.max(maximum, rank);
        }
        if (scratch.byRank.length <= maximum) {
            scratch.byRank = new IListElement<?>[maximum + 1];
        }
        final int words = (maximum + 64) >>> 6;
        if (scratch.bits.length < words) {
            scratch.bits = new long[words];
        }
        try {
            for (int i = 0; i < size; i++) {
                final int rank = scratch.ranks[i];
                if (scratch.byRank[rank] != null) {
                    return null;
                }
                scratch.byRank[rank] = candidates.get(i);
                scratch.bits[rank >>> 6] |= 1L << rank;
            }
            final ArrayList<IListElement<?>> ordered = new ArrayList<>(size);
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
        IListElement<?>[] byRank = new IListElement<?>[0];
        long[] bits = new long[0];
        boolean busy;

        void grow(final int required) {
            if (required <= this.byRank.length) {
                return;
            }
            final int capacity = Math.min(MAX_RANK + 1, Math.max(required, this.byRank.length * 2));
            this.byRank = Arrays.copyOf(this.byRank, capacity);
            this.bits = Arrays.copyOf(this.bits, (capacity + 63) >>> 6);
        }
    }
}
