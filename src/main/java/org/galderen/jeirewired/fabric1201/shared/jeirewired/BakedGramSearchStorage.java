/*
 * Builds an immutable substring index over parallel key and value arrays for JEI search, mapping
 * every distinct 1-, 2- and 3-character gram of each key to the ascending list of entry indices
 * that contain it. build makes two passes over the gathered lists: the first sizes the shared
 * posting arrays, the second packs each gram into a 64-bit descriptor that inlines one or two
 * entries, points into a char or int array, or points at a per-gram bitmap. A query of up to three
 * characters is answered by one descriptor lookup, while a longer query intersects the lists of
 * its trigrams and then checks each survivor with String.contains. Pairs added later through put
 * live in a separate copy-on-write map that every query scans, and getAllElements caches a
 * snapshot that put clears.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import mezz.jei.api.search.ISearchStorage;

public final class BakedGramSearchStorage<T> implements ISearchStorage<T> {
    /**
     * Shared zero-length arrays serve as the "no match" result and as the starting scratch
     * buffers, so a miss allocates nothing.
     */
    private static final int[] NO_ENTRIES = new int[0];
    private static final long[] NO_GRAMS = new long[0];
    /**
     * Each thread reuses its own query buffers; candidateEntries calls end before every return so
     * oversized buffers are dropped.
     */
    private static final ThreadLocal<QueryScratch> QUERY_SCRATCH = ThreadLocal.withInitial(QueryScratch::new);
    /**
     * end discards candidate buffers longer than this instead of keeping them on the thread.
     */
    static final int MAX_RETAINED_QUERY_CANDIDATES = 65_536;
    /**
     * end discards the gram and descriptor buffers once they are longer than this.
     */
    static final int MAX_RETAINED_QUERY_GRAMS = 4_096;
    /**
     * Read once when the class loads; when set, shouldUseBitmap refuses every gram.
     */
    private static final boolean DISABLE_DENSE_BITMAPS = Boolean.getBoolean("jeirewired.disableDenseGramBitmaps");

    /**
     * keys[i] and values[i] describe entry i; every entry index stored in a posting indexes both
     * arrays.
     */
    private final String[] keys;
    private final Object[] values;
    private final int size;
    /**
     * Maps a packed gram to its descriptor, with 0 as the default for absent grams; no real
     * descriptor is 0, since inline and bitmap forms are negative and offset forms carry a count
     * of at least 2 in the high half.
     */
    private final Long2LongOpenHashMap entriesByGram;
    /**
     * Each bitmap gram owns bitmapWordCount(size) consecutive words, with bit (i & 63) of word (i
     * >>> 6) set when entry i contains the gram.
     */
    private final long[] bitmapPostings;
    private final int bitmapGramCount;
    /**
     * Exactly one of compactPostings and widePostings is non-null; the char form is chosen when
     * every entry index fits in 16 bits.
     */
    private final char[] compactPostings;
    private final int[] widePostings;
    /**
     * True only when build saw the same value object at two entries; queries then merge matches
     * into one set instead of passing the lazy candidate view.
     */
    private final boolean deduplicateResults;
    /**
     * put replaces this map as a whole and never mutates it, so readers can iterate whichever
     * instance they read without locking.
     */
    private volatile Map<String, Set<T>> additions = Map.of();
    /**
     * Null until getAllElements builds it; put resets it so the next call rebuilds.
     */
    private volatile Set<T> allElementsSnapshot;

    private BakedGramSearchStorage(
        final String[] keys,
        final Object[] values,
        final int size,
        final Long2LongOpenHashMap entriesByGram,
        final long[] bitmapPostings,
        final int bitmapGramCount,
        final char[] compactPostings,
        final int[] widePostings,
        final boolean deduplicateResults
    ) {
        this.keys = keys;
        this.values = values;
        this.size = size;
        this.entriesByGram = entriesByGram;
        this.bitmapPostings = bitmapPostings;
        this.bitmapGramCount = bitmapGramCount;
        this.compactPostings = compactPostings;
        this.widePostings = widePostings;
        this.deduplicateResults = deduplicateResults;
    }

    /**
     * Only the first size slots are indexed, and each of them must hold a non-null key and value;
     * a size outside both array lengths fails with IndexOutOfBoundsException.
     */
    public static <T> BakedGramSearchStorage<T> build(final String[] keys, final Object[] values, final int size) {
        Objects.requireNonNull(keys, "keys");
        Objects.requireNonNull(values, "values");
        if (size < 0 || size > keys.length || size > values.length) {
            throw new IndexOutOfBoundsException("Invalid search index entry count " + size);
        }

        // The hash maps start at size divided by the capacity divisor; for example 10,000 entries
        // with the default divisor 2 start at 5,000 slots.
        final int expectedGrams = initialCapacity(size);
        final Long2ObjectOpenHashMap<IntArrayList> postings = new Long2ObjectOpenHashMap<>(expectedGrams);
        final LocalGramDeduper localGramDeduper = new LocalGramDeduper();
        Long2IntOpenHashMap seenAtEntry = null;
        final Set<Object> uniqueValues = new IdentityArraySet<>(size);
        boolean deduplicateResults = false;
        for (int i = 0; i < size; i++) {
            final String key = Objects.requireNonNull(keys[i], "key");
            final Object value = Objects.requireNonNull(values[i], "value");
            // A second add of the same value object marks the storage as needing result
            // deduplication.
            if (!uniqueValues.add(value)) {
                deduplicateResults = true;
            }
            // Keys of up to 174,762 characters use the reusable stamped table; a longer key
            // switches to a map that records the last entry per gram, created at first need with
            // default -1 so entry 0 is never taken as already seen.
            final boolean useLocalDeduper = LocalGramDeduper.canHandle(key.length());
            if (!useLocalDeduper && seenAtEntry == null) {
                seenAtEntry = new Long2IntOpenHashMap(expectedGrams);
                seenAtEntry.defaultReturnValue(-1);
            }
            addGrams(postings, seenAtEntry, localGramDeduper, key, i, useLocalDeduper);
        }

        // This pass only counts, so the posting arrays can be allocated at exact size; it must
        // classify every gram exactly as the second pass does, or the offsets written there would
        // run past the arrays. Single postings, and pairs when ids are compact, are inlined and
        // take no array space.
        long compactTotal = 0;
        long bitmapWordTotal = 0;
        // With at most 65,536 entries the largest index is 65,535, which fits in a char.
        final boolean compactPostingIds = size <= Character.MAX_VALUE + 1;
        LongIterator gramIterator = postings.keySet().iterator();
        while (gramIterator.hasNext()) {
            final long gram = gramIterator.nextLong();
            final int postingCount = postings.get(gram).size();
            if (shouldUseBitmap(gram, postingCount, size, compactPostingIds)) {
                bitmapWordTotal += bitmapWordCount(size);
            } else if (postingCount > 1 && (!compactPostingIds || postingCount != 2)) {
                compactTotal += postingCount;
            }
        }
        // The totals are summed as long so that a count past the int range fails here instead of
        // producing a negative array size.
        if (compactTotal > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Search index has too many gram postings: " + compactTotal);
        }
        if (bitmapWordTotal > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Search index has too many bitmap words: " + bitmapWordTotal);
        }

        final long[] bitmapPostings = new long[(int) bitmapWordTotal];
        final char[] compactPostings = compactPostingIds ? new char[(int) compactTotal] : null;
        final int[] widePostings = compactPostings == null ? new int[(int) compactTotal] : null;
        final Long2LongOpenHashMap bakedPostings = new Long2LongOpenHashMap(postings.size());
        // An absent gram reads back as 0, which postingLength turns into an empty result.
        bakedPostings.defaultReturnValue(0L);

        int offset = 0;
        int bitmapOffset = 0;
        int bitmapGramCount = 0;
        gramIterator = postings.keySet().iterator();
        while (gramIterator.hasNext()) {
            final long gram = gramIterator.nextLong();
            final IntArrayList entries = postings.get(gram);
            final int postingCount = entries.size();
            if (shouldUseBitmap(gram, postingCount, size, compactPostingIds)) {
                bakedPostings.put(gram, encodeBitmap(bitmapOffset, postingCount));
                for (int i = 0; i < postingCount; i++) {
                    final int entry = entries.getInt(i);
                    // Sets the entry's bit in this gram's bitmap; entry 130 lands in word 2, bit
                    // 2.
                    bitmapPostings[bitmapOffset + (entry >>> 6)] |= 1L << (entry & 63);
                }
                bitmapOffset += bitmapWordCount(size);
                bitmapGramCount++;
                continue;
            }

            if (postingCount == 1) {
                bakedPostings.put(gram, encodeSinglePosting(entries.getInt(0)));
                continue;
            }

            // A pair is inlined only with compact ids, because the pair descriptor holds each
            // entry in a 16-bit slot.
            if (compactPostings != null && postingCount == 2) {
                bakedPostings.put(gram, encodeDoublePosting(entries.getInt(0), entries.getInt(1)));
                continue;
            }

            // Entries are copied in insertion order, which is ascending because build visits
            // entries by index and adds each gram at most once per entry; the merge intersections
            // depend on this order.
            bakedPostings.put(gram, encodePosting(offset, postingCount));
            if (compactPostings != null) {
                for (int i = 0; i < postingCount; i++) {
                    compactPostings[offset + i] = (char) entries.getInt(i);
                }
            } else {
                for (int i = 0; i < postingCount; i++) {
                    widePostings[offset + i] = entries.getInt(i);
                }
            }
            offset += postingCount;
        }

        // When an array is already exactly size long it is kept by reference rather than copied,
        // so later writes to it change what queries read.
        final String[] retainedKeys = keys.length == size ? keys : Arrays.copyOf(keys, size);
        final Object[] retainedValues = values.length == size ? values : Arrays.copyOf(values, size);

        return new BakedGramSearchStorage<>(
            retainedKeys,
            retainedValues,
            size,
            bakedPostings,
            bitmapPostings,
            bitmapGramCount,
            compactPostings,
            widePostings,
            deduplicateResults
        );
    }

    /**
     * The consumer may be called several times: once with the indexed matches and once per
     * matching late key, or once with a merged set when deduplicating; it is not called for an
     * empty query or when nothing matches.
     */
    @Override
    public void getSearchResults(final String query, final Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(consumer, "consumer");

        final String normalizedQuery = query;
        if (normalizedQuery.isEmpty()) {
            return;
        }

        final int[] candidates;
        final long compactDescriptor;
        final int candidateCount;
        // Every substring of up to three characters was indexed as its own gram, so one lookup
        // gives exactly the entries whose key contains the query, with no further check; an absent
        // gram returns descriptor 0, whose length is 0.
        if (normalizedQuery.length() <= 3) {
            candidates = NO_ENTRIES;
            compactDescriptor = entriesByGram.get(encodeGram(normalizedQuery, 0, normalizedQuery.length()));
            candidateCount = postingLength(compactDescriptor);
        } else {
            compactDescriptor = 0L;
            candidates = candidateEntries(normalizedQuery);
            candidateCount = candidates.length;
        }
        // Without duplicate values the indexed matches go out as a lazy view, and each late key
        // containing the query contributes its own set.
        if (!deduplicateResults) {
            if (candidateCount > 0) {
                consumer.accept(new CandidateMatches(candidates, compactDescriptor, candidateCount));
            }

            for (final Map.Entry<String, Set<T>> entry : additions.entrySet()) {
                if (entry.getKey().contains(normalizedQuery)) {
                    consumer.accept(entry.getValue());
                }
            }
            return;
        }

        // Duplicate values present: indexed matches and late matches are merged into one set so
        // each object is reported once.
        final Set<T> matches = new IdentityArraySet<>(candidateCount);
        addCandidates(matches, candidates, compactDescriptor, candidateCount);

        for (final Map.Entry<String, Set<T>> entry : additions.entrySet()) {
            if (entry.getKey().contains(normalizedQuery)) {
                matches.addAll(entry.getValue());
            }
        }

        if (!matches.isEmpty()) {
            consumer.accept(matches);
        }
    }

    @Override
    public void getAllElements(final Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        // A volatile read; when a snapshot exists it is returned without locking.
        Set<T> snapshot = this.allElementsSnapshot;
        if (snapshot != null) {
            consumer.accept(snapshot);
            return;
        }

        // additions is read once so that the elements gathered and the later staleness check refer
        // to the same map.
        final Map<String, Set<T>> source = additions;
        Set<T> elements = identitySet();
        for (int i = 0; i < this.size; i++) {
            addValue(elements, this.values[i]);
        }
        for (Set<T> added : source.values()) {
            elements.addAll(added);
        }

        snapshot = Collections.unmodifiableSet(elements);
        // The snapshot is kept only if no put replaced the additions while it was being built.
        synchronized (this) {
            if (additions == source) {
                this.allElementsSnapshot = snapshot;
            }
        }
        consumer.accept(snapshot);
    }

    /**
     * Copy-on-write: the key's existing set is copied into a new identity set with the value
     * added, and a fresh immutable map replaces additions, so concurrent readers keep a consistent
     * old map.
     */
    @Override
    public synchronized void put(final String key, final T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        final Map<String, Set<T>> updated = new HashMap<>(additions);
        final Set<T> values = identitySet();
        final Set<T> existing = additions.get(key);
        if (existing != null) {
            values.addAll(existing);
        }
        values.add(value);
        updated.put(key, Collections.unmodifiableSet(values));
        additions = Map.copyOf(updated);
        // Cleared under the same lock that getAllElements holds while deciding to publish, so a
        // snapshot built from an older map cannot be stored afterwards.
        allElementsSnapshot = null;
    }

    /**
     * Reports entry count, distinct grams, how many grams use bitmaps and their total words, and
     * the number of late keys.
     */
    @Override
    public String statistics() {
        return "keys=" + size
            + " grams=" + entriesByGram.size()
            + " bitmapGrams=" + bitmapGramCount
            + " bitmapWords=" + bitmapPostings.length
            + " lateKeys=" + additions.size();
    }

    /**
     * Handles queries of four or more characters, which have queryLength - 2 trigrams; "abcd" uses
     * "abc" and "bcd". Returns the ascending indices of keys that contain the query, or
     * NO_ENTRIES.
     */
    private int[] candidateEntries(final String query) {
        final int queryLength = query.length();
        final QueryScratch scratch = QUERY_SCRATCH.get();
        final int requiredGrams = queryLength - 2;
        scratch.begin(requiredGrams);

        final long[] seenGrams = scratch.seenGrams;
        final long[] postings = scratch.postingDescriptors;
        int postingCount = 0;

        for (int start = 0, endExclusive = queryLength - 2; start < endExclusive; start++) {
            final long gram = encodeGram(query, start, 3);
            // A repeated trigram is looked up once; "aaaa" yields "aaa" twice, leaving a single
            // list to filter.
            if (contains(seenGrams, postingCount, gram)) {
                continue;
            }

            final long descriptor = entriesByGram.get(gram);
            // If any trigram was never indexed, no key can contain the query.
            if (descriptor == 0L) {
                scratch.end();
                return NO_ENTRIES;
            }

            // Keep descriptors ordered by posting length so the smallest list seeds the intersection.
            int insertAt = postingCount;
            // Insertion sort by list length: a descriptor moves past every earlier one with a
            // longer list.
            final int descriptorLength = postingLength(descriptor);
            while (insertAt > 0 && postingLength(postings[insertAt - 1]) > descriptorLength) {
                postings[insertAt] = postings[insertAt - 1];
                insertAt--;
            }
            postings[insertAt] = descriptor;
            seenGrams[postingCount] = gram;
            postingCount++;
        }
        if (postingCount == 0) {
            scratch.end();
            return NO_ENTRIES;
        }

        // The shortest list bounds every intersection, and each intersection writes at most as
        // many entries as its left input, so two buffers of this size are enough.
        final int candidateCapacity = postingLength(postings[0]);
        final int[] first = scratch.ensureFirstBuffer(candidateCapacity);
        copyPosting(postings[0], first);
        if (postingCount == 1) {
            final int retained = filterCandidates(query, first, candidateCapacity);
            final int[] result = Arrays.copyOf(first, retained);
            scratch.end();
            return result;
        }

        final int[] second = scratch.ensureSecondBuffer(candidateCapacity);
        int[] candidates = first;
        int[] target = second;
        int candidateCount = candidateCapacity;
        // The buffers alternate: each step reads the previous result and writes into the other
        // buffer.
        for (int index = 1; index < postingCount; index++) {
            candidateCount = intersectInto(candidates, candidateCount, postings[index], target);
            if (candidateCount == 0) {
                scratch.end();
                return NO_ENTRIES;
            }
            candidates = target;
            target = target == first ? second : first;
        }

        // Containing every trigram does not prove a substring match: "abcxbcd" holds both "abc"
        // and "bcd" but not "abcd", so each survivor is checked and the hits are compacted in
        // place.
        final int retained = filterCandidates(query, candidates, candidateCount);
        // The result is copied out because both buffers belong to the thread's scratch and are
        // reused by the next query.
        final int[] result = Arrays.copyOf(candidates, retained);
        scratch.end();
        return result;
    }

    /**
     * Chooses the intersection routine by descriptor form: negative values are inline or bitmap,
     * others point into whichever posting array exists. Writes common entries into result in
     * ascending order and returns their count.
     */
    private int intersectInto(final int[] left, final int leftSize, final long rightDescriptor, final int[] result) {
        if (rightDescriptor < 0L) {
            return intersectIntoInline(left, leftSize, rightDescriptor, result);
        }

        final int rightOffset = postingOffset(rightDescriptor);
        final int rightSize = postingLength(rightDescriptor);
        if (compactPostings != null) {
            return intersectIntoCompact(left, leftSize, rightOffset, rightSize, result);
        }
        return intersectIntoWide(left, leftSize, rightOffset, rightSize, result);
    }

    /**
     * For a bitmap, each left entry is kept when its bit is set; for one or two inline entries, a
     * merge walk reads them through postingEntryAt.
     */
    private int intersectIntoInline(final int[] left, final int leftSize, final long descriptor, final int[] result) {
        if (isBitmapDescriptor(descriptor)) {
            int resultSize = 0;
            final int bitmapOffset = postingOffset(descriptor);
            for (int index = 0; index < leftSize; index++) {
                final int entry = left[index];
                if ((bitmapPostings[bitmapOffset + (entry >>> 6)] & (1L << (entry & 63))) != 0L) {
                    result[resultSize++] = entry;
                }
            }
            return resultSize;
        }

        int leftIndex = 0;
        int rightIndex = 0;
        int resultSize = 0;
        final int rightSize = postingLength(descriptor);
        while (leftIndex < leftSize && rightIndex < rightSize) {
            final int leftValue = left[leftIndex];
            final int rightValue = postingEntryAt(descriptor, rightIndex);
            if (leftValue == rightValue) {
                result[resultSize++] = leftValue;
                leftIndex++;
                rightIndex++;
            } else if (leftValue < rightValue) {
                leftIndex++;
            } else {
                rightIndex++;
            }
        }
        return resultSize;
    }

    /**
     * Merge walk over two ascending lists that advances the smaller side; left [2, 5, 9] against
     * right [5, 7, 9] writes [5, 9] and returns 2.
     */
    private int intersectIntoCompact(
        final int[] left,
        final int leftSize,
        final int rightOffset,
        final int rightSize,
        final int[] result
    ) {
        int leftIndex = 0;
        int rightIndex = 0;
        int resultSize = 0;
        while (leftIndex < leftSize && rightIndex < rightSize) {
            final int leftValue = left[leftIndex];
            final int rightValue = compactPostings[rightOffset + rightIndex];
            if (leftValue == rightValue) {
                result[resultSize++] = leftValue;
                leftIndex++;
                rightIndex++;
            } else if (leftValue < rightValue) {
                leftIndex++;
            } else {
                rightIndex++;
            }
        }
        return resultSize;
    }

    /**
     * The same merge walk as the compact form, reading int postings so indices beyond 65,535 are
     * kept.
     */
    private int intersectIntoWide(
        final int[] left,
        final int leftSize,
        final int rightOffset,
        final int rightSize,
        final int[] result
    ) {
        int leftIndex = 0;
        int rightIndex = 0;
        int resultSize = 0;
        while (leftIndex < leftSize && rightIndex < rightSize) {
            final int leftValue = left[leftIndex];
            final int rightValue = widePostings[rightOffset + rightIndex];
            if (leftValue == rightValue) {
                result[resultSize++] = leftValue;
                leftIndex++;
                rightIndex++;
            } else if (leftValue < rightValue) {
                leftIndex++;
            } else {
                rightIndex++;
            }
        }
        return resultSize;
    }

    /**
     * Expands any descriptor into target from index 0; target must hold at least
     * postingLength(descriptor) entries.
     */
    private void copyPosting(final long descriptor, final int[] target) {
        if (isBitmapDescriptor(descriptor)) {
            int targetIndex = 0;
            final int bitmapOffset = postingOffset(descriptor);
            for (int wordIndex = 0; wordIndex < bitmapWordCount(this.size); wordIndex++) {
                long word = bitmapPostings[bitmapOffset + wordIndex];
                while (word != 0L) {
                    // Takes the lowest set bit, then word &= word - 1 clears it, so entries come
                    // out in ascending order.
                    final int bit = Long.numberOfTrailingZeros(word);
                    target[targetIndex++] = (wordIndex << 6) + bit;
                    word &= word - 1L;
                }
            }
            return;
        }

        if (descriptor < 0L) {
            final int count = postingLength(descriptor);
            for (int i = 0; i < count; i++) {
                target[i] = postingEntryAt(descriptor, i);
            }
            return;
        }

        final int offset = postingOffset(descriptor);
        final int count = postingLength(descriptor);
        if (compactPostings != null) {
            for (int i = 0; i < count; i++) {
                target[i] = compactPostings[offset + i];
            }
        } else {
            System.arraycopy(widePostings, offset, target, 0, count);
        }
    }

    /**
     * Returns the index-th entry for any descriptor form; a single inline entry is returned
     * whatever the index.
     */
    private int postingEntryAt(final long descriptor, final int index) {
        if (descriptor < 0L) {
            if (isBitmapDescriptor(descriptor)) {
                return bitmapEntryAt(descriptor, index);
            }
            if ((descriptor >>> 62) == 2) {
                return (int) descriptor;
            }
            // In a pair the first entry sits in bits 16 to 31 and the second in the low 16 bits.
            return index == 0
                ? (int) (descriptor >>> 16) & 0xffff
                : (int) descriptor & 0xffff;
        }
        return compactPostings != null
            ? compactPostings[postingOffset(descriptor) + index]
            : widePostings[postingOffset(descriptor) + index];
    }

    // Descriptor layouts: non-negative values hold count and offset into the posting arrays,
    // top bits 101 hold a single entry, 11 hold two 16-bit entries and 100 mark a bitmap.
    private static long encodePosting(final int offset, final int count) {
        // Count goes in the high 32 bits and offset in the low 32; encodePosting(10, 3) gives
        // 0x0000_0003_0000_000A.
        return ((long) count << 32) | ((long) offset & 0xffffffffL);
    }

    /**
     * 0xa sets the top bits to 101, which isBitmapDescriptor rejects through bit 61; the entry
     * sits in the low 32 bits.
     */
    private static long encodeSinglePosting(final int entry) {
        return 0xa000_0000_0000_0000L | ((long) entry & 0xffffffffL);
    }

    /**
     * Used only when every index fits in 16 bits; first is shifted without a mask, so a larger
     * value would reach the marker bits.
     */
    private static long encodeDoublePosting(final int first, final int second) {
        return 0xc000_0000_0000_0000L
            | (((long) first) << 16)
            | ((long) second & 0xffffL);
    }

    /**
     * The count occupies bits 32 to 60 and must stay below 2^29 so bit 61 stays clear;
     * shouldUseBitmap enforces that limit.
     */
    private static long encodeBitmap(final int offset, final int count) {
        return 0x8000_0000_0000_0000L | ((long) count << 32) | ((long) offset & 0xffffffffL);
    }

    private static int postingOffset(final long descriptor) {
        return (int) descriptor;
    }

    /**
     * A bitmap stores its count in 29 bits; inline forms have length 1 or 2 by marker; offset
     * forms keep the count in the high 32 bits, so 0 has length 0.
     */
    private static int postingLength(final long descriptor) {
        if (descriptor < 0L) {
            if (isBitmapDescriptor(descriptor)) {
                return (int) (descriptor >>> 32) & 0x1fff_ffff;
            }
            return ((descriptor >>> 62) == 2) ? 1 : 2;
        }
        return (int) (descriptor >>> 32);
    }

    /**
     * Only 1- and 2-character grams qualify, and only for at least 1,024 entries. With 4,096
     * entries a bitmap takes 64 words, or 512 bytes, while a compact list takes 2 bytes per entry,
     * so a bitmap is chosen above 256 postings.
     */
    private static boolean shouldUseBitmap(final long gram, final int postingCount, final int size, final boolean compactIds) {
        if (DISABLE_DENSE_BITMAPS || size < 1024 || postingCount <= 2 || (gram >>> 48) >= 3 || postingCount >= 1 << 29) {
            return false;
        }
        if (compactIds && postingCount == 2) {
            return false;
        }
        final long bitmapBytes = (long) bitmapWordCount(size) * Long.BYTES;
        final long listBytes = (long) postingCount * (compactIds ? Character.BYTES : Integer.BYTES);
        return bitmapBytes < listBytes;
    }

    /**
     * Bitmap and single descriptors share the top bits 10; only a bitmap has bit 61 clear.
     */
    private static boolean isBitmapDescriptor(final long descriptor) {
        return descriptor < 0L
            && (descriptor >>> 62) == 2
            && (descriptor & 0x2000_0000_0000_0000L) == 0L;
    }

    /**
     * Rounds up to whole words in long arithmetic; 100 entries need 2 words.
     */
    private static int bitmapWordCount(final int size) {
        return (int) ((size + 63L) >>> 6);
    }

    /**
     * Skips whole words by population count, then clears the remaining lower bits; with bits {3,
     * 7, 9} in the first word, index 1 clears bit 3 and returns 7.
     */
    private int bitmapEntryAt(final long descriptor, int index) {
        int offset = postingOffset(descriptor);
        for (int wordIndex = 0; wordIndex < bitmapWordCount(this.size); wordIndex++) {
            long word = bitmapPostings[offset + wordIndex];
            final int count = Long.bitCount(word);
            if (index >= count) {
                index -= count;
                continue;
            }
            while (index-- > 0) {
                word &= word - 1L;
            }
            return (wordIndex << 6) + Long.numberOfTrailingZeros(word);
        }
        throw new IndexOutOfBoundsException("Bitmap posting index out of range");
    }

    /**
     * For each start position, emits the 1-, 2- and 3-character grams beginning there, packed as
     * encodeGram packs them, so every substring of up to three characters is posted once per
     * entry. For "abab" the distinct grams are a, ab, aba, b, ba and bab.
     */
    private static void addGrams(
        final Long2ObjectOpenHashMap<IntArrayList> postings,
        final Long2IntOpenHashMap seenAtEntry,
        final LocalGramDeduper localGramDeduper,
        final String key,
        final int entry,
        final boolean useLocalDeduper
    ) {
        final int keyLength = key.length();

        if (useLocalDeduper) {
            localGramDeduper.beginEntry(entry, keyLength);
            for (int start = 0; start < keyLength; start++) {
                final long first = (long) key.charAt(start);
                addLocalGram(postings, localGramDeduper, 1L << 48 | first << 32, entry);
                if (start + 1 < keyLength) {
                    final long second = (long) key.charAt(start + 1);
                    final long pair = first << 32 | second << 16 | 2L << 48;
                    addLocalGram(postings, localGramDeduper, pair, entry);
                    if (start + 2 < keyLength) {
                        final long third = (long) key.charAt(start + 2);
                        final long triple = first << 32 | second << 16 | third | 3L << 48;
                        addLocalGram(postings, localGramDeduper, triple, entry);
                    }
                }
            }
            return;
        }

        for (int start = 0; start < keyLength; start++) {
            final long first = (long) key.charAt(start);
            addOverflowGram(postings, seenAtEntry, 1L << 48 | first << 32, entry);
            if (start + 1 < keyLength) {
                final long second = (long) key.charAt(start + 1);
                final long pair = first << 32 | second << 16 | 2L << 48;
                addOverflowGram(postings, seenAtEntry, pair, entry);
                if (start + 2 < keyLength) {
                    final long third = (long) key.charAt(start + 2);
                    final long triple = first << 32 | second << 16 | third | 3L << 48;
                    addOverflowGram(postings, seenAtEntry, triple, entry);
                }
            }
        }
    }

    /**
     * Appends the entry to the gram's list only the first time this entry produces the gram.
     */
    private static void addLocalGram(
        final Long2ObjectOpenHashMap<IntArrayList> postings,
        final LocalGramDeduper localGramDeduper,
        final long gram,
        final int entry
    ) {
        if (localGramDeduper.add(gram)) {
            IntArrayList list = postings.get(gram);
            if (list == null) {
                list = new IntArrayList();
                postings.put(gram, list);
            }
            list.add(entry);
        }
    }

    private static void addOverflowGram(
        final Long2ObjectOpenHashMap<IntArrayList> postings,
        final Long2IntOpenHashMap seenAtEntry,
        final long gram,
        final int entry
    ) {
        // The map holds the last entry that posted each gram; since entries arrive in index order,
        // a match means this entry already posted it.
        if (seenAtEntry.get(gram) != entry) {
            IntArrayList list = postings.get(gram);
            if (list == null) {
                list = new IntArrayList();
                postings.put(gram, list);
            }
            list.add(entry);
            seenAtEntry.put(gram, entry);
        }
    }

    // Open-addressing gram set stamped per entry, so it needs no clearing between keys.
    private static final class LocalGramDeduper {
        /**
         * The table never grows beyond 2^20 slots; canHandle keeps longer keys away from it.
         */
        private static final long MAX_TABLE_CAPACITY = 1L << 20;

        /**
         * grams and entries are parallel slots; a slot belongs to the current key only when its
         * entries value equals currentEntry.
         */
        private long[] grams = new long[16];
        private int[] entries = new int[16];
        private int currentEntry;
        /**
         * Set to 64 minus log2 of the capacity so the top bits of the hash index a power-of-two
         * table.
         */
        private int hashShift = Long.SIZE - 4;

        /**
         * Allows six slots per character; a key yields at most three grams per character, so the
         * table stays at most half full. The limit admits keys of up to 174,762 characters.
         */
        private static boolean canHandle(final int keyLength) {
            return Math.max(16L, (long) keyLength * 6L) <= MAX_TABLE_CAPACITY;
        }

        private void beginEntry(final int entry, final int keyLength) {
            // The stamp is entry + 1 because the entries array starts zero-filled; entry 0 gets
            // stamp 1, which no untouched slot holds.
            final int stamp = entry + 1;
            if (currentEntry == stamp) {
                return;
            }
            currentEntry = stamp;

            final long required = Math.max(16L, (long) keyLength * 6L);
            int capacity = 16;
            while (capacity < required && capacity < MAX_TABLE_CAPACITY) {
                capacity <<= 1;
            }
            // The table only grows; a shorter key keeps the larger table and its shift, and slots
            // stamped by earlier keys count as free.
            if (capacity > grams.length) {
                grams = new long[capacity];
                entries = new int[capacity];
                hashShift = Long.SIZE - Integer.numberOfTrailingZeros(capacity);
            }
        }

        private boolean add(final long gram) {
            final int stamp = currentEntry;
            // Multiplicative hashing keeps the top bits of the product as the slot index.
            int index = (int) (gram * 0x9e3779b97f4a7c15L >>> hashShift);
            // Linear probing runs only over slots stamped for this key; the first other slot ends
            // the probe and is claimed.
            while (entries[index] == stamp) {
                if (grams[index] == gram) {
                    return false;
                }
                index = (index + 1) & (grams.length - 1);
            }

            grams[index] = gram;
            entries[index] = stamp;
            return true;
        }
    }

    /**
     * The divisor comes from a system property, defaults to 2 and is at least 1; the result is
     * clamped to between 16 and 2^20.
     */
    private static int initialCapacity(final int size) {
        final int divisor = Math.max(1, Integer.getInteger("jeirewired.gramMapCapacityDivisor", 2));
        return Math.max(16, Math.min(1 << 20, size / divisor));
    }

    /**
     * Keeps candidates whose key contains the query, compacting them to the front in their
     * original order, and returns how many were kept.
     */
    private int filterCandidates(final String query, final int[] candidates, final int count) {
        int matches = 0;
        for (int i = 0; i < count; i++) {
            final int candidate = candidates[i];
            if (keys[candidate].contains(query)) {
                candidates[matches++] = candidate;
            }
        }
        return matches;
    }

    /**
     * A nonzero descriptor means a short query whose entries are read from the descriptor;
     * otherwise the first candidateCount entries of the array are used.
     */
    private void addCandidates(final Set<T> target, final int[] candidates, final long compactDescriptor, final int candidateCount) {
        if (compactDescriptor != 0L) {
            if (isBitmapDescriptor(compactDescriptor)) {
                int added = 0;
                final int bitmapOffset = postingOffset(compactDescriptor);
                for (int wordIndex = 0; wordIndex < bitmapWordCount(this.size) && added < candidateCount; wordIndex++) {
                    long word = bitmapPostings[bitmapOffset + wordIndex];
                    while (word != 0L && added < candidateCount) {
                        final int bit = Long.numberOfTrailingZeros(word);
                        addValue(target, values[(wordIndex << 6) + bit]);
                        word &= word - 1L;
                        added++;
                    }
                }
                return;
            }

            for (int i = 0; i < candidateCount; i++) {
                addValue(target, values[postingEntryAt(compactDescriptor, i)]);
            }
            return;
        }

        for (int i = 0; i < candidateCount; i++) {
            addValue(target, values[candidates[i]]);
        }
    }

    /**
     * A read-only lazy view over one query's matches, backed by the candidate array or by a
     * descriptor; iteration resolves values on the fly, and size reports the count without
     * iterating.
     */
    private final class CandidateMatches extends AbstractCollection<T> {
        private final int[] candidates;
        private final long compactDescriptor;
        private final int candidateCount;

        private CandidateMatches(final int[] candidates, final long compactDescriptor, final int candidateCount) {
            this.candidates = candidates;
            this.compactDescriptor = compactDescriptor;
            this.candidateCount = candidateCount;
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<>() {
                private int index;
                // -1 means nothing is fetched; hasNext fetches and caches one index, so repeated
                // hasNext calls do not advance the iterator.
                private int nextIndex = -1;
                private int bitmapWordIndex;
                // For a bitmap the iterator starts on the gram's first word and walks words
                // upward.
                private long bitmapWord = isBitmapDescriptor(compactDescriptor)
                    ? bitmapPostings[postingOffset(compactDescriptor)]
                    : 0L;

                @Override
                public boolean hasNext() {
                    if (this.nextIndex >= 0) {
                        return true;
                    }
                    if (isBitmapDescriptor(compactDescriptor)) {
                        // Skips empty words up to the last word of this gram's bitmap.
                        while (bitmapWord == 0L && bitmapWordIndex + 1 < bitmapWordCount(size)) {
                            bitmapWord = bitmapPostings[postingOffset(compactDescriptor) + ++bitmapWordIndex];
                        }
                        if (bitmapWord == 0L) {
                            return false;
                        }
                        final int bit = Long.numberOfTrailingZeros(bitmapWord);
                        this.nextIndex = (bitmapWordIndex << 6) + bit;
                        bitmapWord &= bitmapWord - 1L;
                        return true;
                    }
                    // Other forms are read by position, from the descriptor for short queries or
                    // from the candidate array otherwise.
                    if (this.index < candidateCount) {
                        this.nextIndex = compactDescriptor != 0L
                            ? postingEntryAt(compactDescriptor, this.index++)
                            : candidates[this.index++];
                        return true;
                    }
                    return false;
                }

                @Override
                public T next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    final int result = this.nextIndex;
                    this.nextIndex = -1;
                    // Unchecked cast: values holds whatever objects build was given for each
                    // entry.
                    return (T) values[result];
                }
            };
        }

        @Override
        public int size() {
            return candidateCount;
        }
    }

    // Packs the gram length above bit 48 and up to three chars in 16-bit slots.
    private static long encodeGram(final String value, final int start, final int length) {
        // encodeGram("ab", 0, 2) gives 2 << 48 | 'a' << 32 | 'b' << 16, the same value addGrams
        // builds for that pair.
        long result = ((long) length) << 48;
        for (int offset = 0; offset < length; offset++) {
            result |= ((long) value.charAt(start + offset)) << ((2 - offset) * 16);
        }
        return result;
    }

    /**
     * Linear scan of the first size slots only.
     */
    private static boolean contains(final long[] values, final int size, final long target) {
        for (int i = 0; i < size; i++) {
            if (values[i] == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-thread query buffers used in the order begin, ensureFirstBuffer and ensureSecondBuffer,
     * then end.
     */
    static final class QueryScratch {
        private long[] seenGrams = NO_GRAMS;
        private long[] postingDescriptors = NO_GRAMS;
        private int[] firstBuffer = NO_ENTRIES;
        private int[] secondBuffer = NO_ENTRIES;

        /**
         * Grows both gram arrays together; they are shrunk only by end.
         */
        void begin(final int requiredGrams) {
            if (this.seenGrams.length < requiredGrams) {
                this.seenGrams = new long[requiredGrams];
                this.postingDescriptors = new long[requiredGrams];
            }
        }

        int[] ensureFirstBuffer(final int requiredSize) {
            if (this.firstBuffer.length < requiredSize) {
                this.firstBuffer = new int[requiredSize];
            }
            return this.firstBuffer;
        }

        int[] ensureSecondBuffer(final int requiredSize) {
            if (this.secondBuffer.length < requiredSize) {
                this.secondBuffer = new int[requiredSize];
            }
            return this.secondBuffer;
        }

        /**
         * Drops any buffer past its retained limit so one large query does not leave large arrays
         * held by the thread; smaller buffers are kept for reuse.
         */
        void end() {
            if (this.seenGrams.length > MAX_RETAINED_QUERY_GRAMS) {
                this.seenGrams = NO_GRAMS;
                this.postingDescriptors = NO_GRAMS;
            }
            if (this.firstBuffer.length > MAX_RETAINED_QUERY_CANDIDATES) {
                this.firstBuffer = NO_ENTRIES;
            }
            if (this.secondBuffer.length > MAX_RETAINED_QUERY_CANDIDATES) {
                this.secondBuffer = NO_ENTRIES;
            }
        }

        /**
         * Reports the current length of the larger candidate buffer.
         */
        int retainedCandidateCapacity() {
            return Math.max(this.firstBuffer.length, this.secondBuffer.length);
        }

        /**
         * Reports the current length of the gram buffer.
         */
        int retainedGramCapacity() {
            return this.seenGrams.length;
        }
    }

    /**
     * Membership is by reference, so two equal but distinct objects are both kept.
     */
    @SuppressWarnings("unchecked")
    private static <T> Set<T> identitySet() {
        return (Set<T>) Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Unchecked cast: the value is stored as T without a type check.
     */
    @SuppressWarnings("unchecked")
    private static <T> void addValue(final Set<T> target, final Object value) {
        target.add((T) value);
    }
}
