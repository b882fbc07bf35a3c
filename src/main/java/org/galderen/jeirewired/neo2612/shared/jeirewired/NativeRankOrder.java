package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

/**
 * Orders list entries using each entry's sorted index as its unique rank.
 *
 * <p>The bitmap visits only ranks present in the input while the scratch storage is reused per thread.
 * Empty input yields an empty immutable list; unsupported element types, out-of-range ranks and duplicate
 * ranks yield null.</p>
 *
 * <p>The fused path returns a fresh ArrayList for non-empty input, so callers never alias scratch storage.</p>
 */
public final class NativeRankOrder {
    // Setting -Djeirewired.disableFusedRankOrder=true selects the two-pass path instead.
    private static final boolean FUSED =
            !Boolean.getBoolean("jeirewired.disableFusedRankOrder");
    /**
     * Reused per thread so arrays are not reallocated on every call; each array only ever grows.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    /**
     * Ranks run from 0 to 65535, so more than 65536 candidates must contain a duplicate.
     */
    private static final int MAX_RANK = 65_535;

    private NativeRankOrder() {
    }

    /**
     * True only when every element is exactly ListElement, with subclasses excluded, and ranks are
     * in range and strictly increasing; an empty list counts as ordered.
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
     * Returns the rank-ordered list, or null when JEI's legacy type/rank fallback is required.
     */
    public static List<IListElement<?>> order(List<IListElement<?>> candidates) {
        return FUSED ? orderFused(candidates) : orderLegacy(candidates);
    }

    /** Two-pass path used when the fused path is disabled. */
    private static List<IListElement<?>> orderLegacy(List<IListElement<?>> candidates) {
        int size = candidates.size();
        if (size == 0) return List.of();
        if (size > MAX_RANK + 1) return null;

        Scratch scratch = SCRATCH.get();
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

        if (scratch.byRank.length <= maximum) {
            scratch.byRank = new IListElement<?>[maximum + 1];
        }
        // Word count for ranks 0 through maximum: maximum 63 needs 1 word and 64 needs 2.
        int words = (maximum + Long.SIZE) >>> 6;
        if (scratch.bits.length < words) scratch.bits = new long[words];

        try {
            for (int i = 0; i < size; i++) {
                int rank = scratch.ranks[i];
                // A repeated sorted index cannot be ordered by rank alone.
                if (scratch.byRank[rank] != null) return null;
                scratch.byRank[rank] = candidates.get(i);
                // Java masks a long shift count to its low six bits, so this sets bit rank % 64 in
                // word rank / 64.
                scratch.bits[rank >>> 6] |= 1L << rank;
            }

            ArrayList<IListElement<?>> ordered = new ArrayList<>(size);
            for (int word = 0; word < words; word++) {
                long bits = scratch.bits[word];
                while (bits != 0L) {
                    // Scanning words and trailing zeros in order emits ranks in ascending order;
                    // bits &= bits - 1 drops the lowest set bit.
                    int rank = (word << 6) + Long.numberOfTrailingZeros(bits);
                    ordered.add(scratch.byRank[rank]);
                    bits &= bits - 1L;
                }
            }
            return ordered;
        } finally {
            // Clear every stored rank and bitmap word so the reused scratch starts empty.
            for (int word = 0; word < words; word++) {
                // Only slots whose bit is set were written, so clearing by bit reaches every
                // stored element, including one stored before a duplicate return.
                long bits = scratch.bits[word];
                while (bits != 0L) {
                    scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(bits)] = null;
                    bits &= bits - 1L;
                }
                scratch.bits[word] = 0L;
            }
        }
    }
    /** Single-pass dense-rank path. Element type and duplicate invariants are validated while ranks are stored. */
    private static List<IListElement<?>> orderFused(List<IListElement<?>> candidates) {
        int size = candidates.size();
        if (size == 0) return List.of();
        if (size > MAX_RANK + 1) return null;

        Scratch possessionHolder = SCRATCH.get();
        // A nested call on the same thread while the scratch is busy gets a private Scratch, so
        // the outer call's entries are not overwritten.
        Scratch scratch = possessionHolder.busy ? new Scratch() : possessionHolder;
        scratch.busy = true;
        int maximum = -1;
        int previous = -1;
        boolean orderedIsNatural = true;
        try {
            // Pre-size the scratch storage for the input before visiting elements.
            scratch.grow(Math.max(32, size));
            for (int i = 0; i < size; i++) {
                IListElement<?> element = candidates.get(i);
                if (element.getClass() != ListElement.class) return null;
                int rank = element.getSortedIndex();
                if (rank < 0 || rank > MAX_RANK) return null;
                // Capacity is capped at 65536 and ranks are at most 65535, so this always makes
                // the slot exist.
                scratch.grow(rank + 1);
                if (scratch.byRank[rank] != null) return null;
                scratch.byRank[rank] = element;
                scratch.bits[rank >>> 6] |= 1L << rank;
                maximum = Math.max(maximum, rank);
                if (rank <= previous) orderedIsNatural = false;
                previous = rank;
            }

            // If ranks are strictly increasing, the input order already produces the same sequence obtained
            // by the bitmap scan. Strictly increasing natural ranks also imply uniqueness.
            if (orderedIsNatural) {
                // Copied so the caller gets a fresh list rather than the input.
                return new ArrayList<>(candidates);
            }

            ArrayList<IListElement<?>> ordered = new ArrayList<>(size);
            int words = (maximum + Long.SIZE) >>> 6;
            for (int word = 0; word < words; word++) {
                long bits = scratch.bits[word];
                while (bits != 0L) {
                    int rank = (word << 6) + Long.numberOfTrailingZeros(bits);
                    ordered.add(scratch.byRank[rank]);
                    bits &= bits - 1L;
                }
            }
            return ordered;
        } finally {
            // Maximum is updated right after each store, so this covers every written slot even
            // after an early return; before any store it is -1, which gives 0 words.
            int words = (maximum + Long.SIZE) >>> 6;
            // Clear every stored rank and bitmap word so the reused scratch starts empty.
            for (int word = 0; word < words; word++) {
                long bits = scratch.bits[word];
                while (bits != 0L) {
                    scratch.byRank[(word << 6) + Long.numberOfTrailingZeros(bits)] = null;
                    bits &= bits - 1L;
                }
                scratch.bits[word] = 0L;
            }
            scratch.busy = false;
        }
    }

    private static final class Scratch {
        int[] ranks = new int[0];
        IListElement<?>[] byRank = new IListElement<?>[0];
        long[] bits = new long[0];
        boolean busy;

        void grow(int required) {
            if (required <= byRank.length) return;
            // Doubles to amortize growth, capped at the rank limit; from empty, a request of 32
            // gives 32 slots and one bitmap word.
            int capacity = Math.min(MAX_RANK + 1, Math.max(required, byRank.length * 2));
            // Existing words and their bits are copied by copyOf; new slots start empty.
            byRank = Arrays.copyOf(byRank, capacity);
            bits = Arrays.copyOf(bits, (capacity + Long.SIZE - 1) >>> 6);
        }
    }
}
