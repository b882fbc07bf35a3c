/*
 * Builds a read-only n-gram index over parallel key and value arrays and answers substring queries
 * from it, together with a small copy-on-write map of keys added later through put. build records
 * each key's distinct one-, two- and three-character grams, then turns each gram's ascending entry
 * list into one long descriptor: one or two entries held inline, a block in a shared bitmap array,
 * or a slice of a packed char or int array. Queries of up to three characters read one descriptor
 * directly. Longer queries intersect their trigram lists from shortest to longest in thread-local
 * scratch buffers, then confirm each survivor with String.contains. Results reach the consumer
 * either as a lazy view over entry ordinals or, when baked values repeat, as one merged set.
 */
package org.galderen.shared.jeirewired;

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
    private static final int[] NO_ENTRIES = new int[0];
    private static final long[] NO_GRAMS = new long[0];
    /**
     * One scratch per thread lets concurrent queries reuse buffers without locking;
     * QueryScratch.end trims them after each query.
     */
    private static final ThreadLocal<QueryScratch> QUERY_SCRATCH = ThreadLocal.withInitial(QueryScratch::new);
    /**
     * Buffers larger than these limits are dropped at the end of a query instead of being kept for
     * the thread's next query.
     */
    static final int MAX_RETAINED_QUERY_CANDIDATES = 65_536;
    static final int MAX_RETAINED_QUERY_GRAMS = 4_096;
    /**
     * Read once when the class loads; when true, shouldUseBitmap never picks a bitmap, so every
     * list is inline or packed.
     */
    private static final boolean DISABLE_DENSE_BITMAPS = Boolean.getBoolean("jeirewired.disableDenseGramBitmaps");

    /**
     * Parallel arrays indexed by entry ordinal 0..size-1; posting lists store these ordinals, and
     * filterCandidates rereads keys to confirm matches.
     */
    private final String[] keys;
    private final Object[] values;
    private final int size;
    /**
     * Maps each encoded gram to its descriptor; an absent gram returns the default 0, which no
     * encoder produces because packed lists carry a count of at least two in the high word.
     */
    private final Long2LongOpenHashMap entriesByGram;
    /**
     * Concatenated bitmaps of bitmapWordCount(size) words each; bit e of a gram's block is set
     * when entry e contains that gram.
     */
    private final long[] bitmapPostings;
    private final int bitmapGramCount;
    /**
     * Exactly one of compactPostings and widePostings is non-null: char ids when size is at most
     * 65,536, so every ordinal fits in 16 bits, int ids otherwise.
     */
    private final char[] compactPostings;
    private final int[] widePostings;
    /**
     * True when build saw the same value object under two entries; queries then merge results into
     * a set instead of handing out the lazy view.
     */
    private final boolean deduplicateResults;
    /**
     * Replaced as a whole under the monitor by put and read without locking; each published map
     * and its value sets are unmodifiable.
     */
    private volatile Map<String, Set<T>> additions = Map.of();
    /**
     * Cached result of getAllElements; put resets it to null, which means it must be rebuilt.
     */
    private volatile Set<T> allElementsSnapshot;

    private BakedGramSearchStorage(String[] keys, Object[] values, int size, Long2LongOpenHashMap entriesByGram, long[] bitmapPostings, int bitmapGramCount, char[] compactPostings, int[] widePostings, boolean deduplicateResults) {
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
     * Checks the inputs and gathers per-gram posting lists, then makes two passes over the grams:
     * the first sums the sizes of the shared arrays and rejects sizes past int range, the second
     * fills the arrays and stores each descriptor. A null key or value at any index below size
     * throws NullPointerException. Entries are visited in increasing order and each gram is added
     * once per entry, so every list is sorted and free of repeats, which the merge intersections
     * rely on.
     */
    public static <T> BakedGramSearchStorage<T> build(String[] keys, Object[] values, int size) {
        Objects.requireNonNull(keys, "keys");
        Objects.requireNonNull(values, "values");
        if (size < 0 || size > keys.length || size > values.length) {
            throw new IndexOutOfBoundsException("Invalid search index entry count " + size);
        }
        int expectedGrams = initialCapacity(size);
        Long2ObjectOpenHashMap<IntArrayList> postings = new Long2ObjectOpenHashMap<>(expectedGrams);
        LocalGramDeduper localDeduper = new LocalGramDeduper();
        // avoids duplicate map metadata in the common case where every key is
        // short enough for localDeduper.
        Long2IntOpenHashMap seenAtEntry = null;
        // A value that uniqueValues reports as already present marks the index as having shared
        // values, which switches queries to the merging path.
        Set<Object> uniqueValues = new IdentityArraySet<>(size);
        boolean deduplicateResults = false;
        for (int entry = 0; entry < size; entry++) {
            String key = Objects.requireNonNull(keys[entry], "key");
            Object value = Objects.requireNonNull(values[entry], "value");
            if (!uniqueValues.add(value)) deduplicateResults = true;
            // Keys too long for the local table fall back to one shared map, created when the
            // first such key appears.
            boolean useLocalDeduper = LocalGramDeduper.canHandle(key.length());
            if (!useLocalDeduper && seenAtEntry == null) {
                seenAtEntry = new Long2IntOpenHashMap(expectedGrams);
                // -1 marks a gram as not yet seen, so entry 0 is not mistaken for one that has
                // already recorded it.
                seenAtEntry.defaultReturnValue(-1);
            }
            addGrams(postings, seenAtEntry, localDeduper, key, entry, useLocalDeduper);
        }
        long totalPostings = 0L;
        long totalBitmapWords = 0L;
        // With at most 65,536 entries every ordinal 0..65535 fits in a char, and two ordinals fit
        // in the low 32 bits of a descriptor.
        boolean compactPostingIds = size <= 65_536;
        LongIterator gramIterator = postings.keySet().iterator();
        while (gramIterator.hasNext()) {
            long gram = gramIterator.nextLong();
            int postingCount = postings.get(gram).size();
            // This pass must classify grams exactly as the second pass does, or the shared arrays
            // would be sized wrong.
            if (shouldUseBitmap(gram, postingCount, size, compactPostingIds)) {
                totalBitmapWords += bitmapWordCount(size);
            } else if (postingCount > 1 && (!compactPostingIds || postingCount != 2)) {
                // short common postings are inline, so only longer lists use
                // the packed posting arrays.
                totalPostings += postingCount;
            }
        }
        // Offsets are stored in 32 bits, so totals above Integer.MAX_VALUE are rejected before any
        // array is allocated.
        if (totalPostings > Integer.MAX_VALUE) throw new IllegalArgumentException("Search index has too many gram postings: " + totalPostings);
        if (totalBitmapWords > Integer.MAX_VALUE) throw new IllegalArgumentException("Search index has too many bitmap words: " + totalBitmapWords);
        long[] bitmapPostings = new long[(int) totalBitmapWords];
        char[] compactPostings = compactPostingIds ? new char[(int) totalPostings] : null;
        int[] widePostings = compactPostings == null ? new int[(int) totalPostings] : null;
        int postingOffset = 0;
        int bitmapOffset = 0;
        int bitmapGramCount = 0;
        // A default of 0 marks absent grams; every encoder below yields a non-zero value.
        Long2LongOpenHashMap bakedPostings = new Long2LongOpenHashMap(postings.size());
        bakedPostings.defaultReturnValue(0L);
        gramIterator = postings.keySet().iterator();
        while (gramIterator.hasNext()) {
            long gram = gramIterator.nextLong();
            IntArrayList list = postings.get(gram);
            int postingCount = list.size();
            if (shouldUseBitmap(gram, postingCount, size, compactPostingIds)) {
                bakedPostings.put(gram, encodeBitmap(bitmapOffset, postingCount));
                for (int i = 0; i < postingCount; i++) {
                    int entry = list.getInt(i);
                    // entry >>> 6 picks the word and entry & 63 the bit, so entry 70 sets bit 6 of
                    // word 1 in this gram's block.
                    bitmapPostings[bitmapOffset + (entry >>> 6)] |= 1L << (entry & 63);
                }
                // Each block is a fixed bitmapWordCount(size) words long, however many bits are
                // set.
                bitmapOffset += bitmapWordCount(size);
                bitmapGramCount++;
            } else if (postingCount == 1) {
                bakedPostings.put(gram, encodeSinglePosting(list.getInt(0)));
            } else if (compactPostings != null && postingCount == 2) {
                // Two entries are held inline only with 16-bit ordinals; with wide ids a two-entry
                // list takes the packed branch below.
                bakedPostings.put(gram, encodeDoublePosting(list.getInt(0), list.getInt(1)));
            } else {
                bakedPostings.put(gram, encodePosting(postingOffset, postingCount));
                if (compactPostings != null) {
                    for (int i = 0; i < postingCount; i++) compactPostings[postingOffset + i] = (char) list.getInt(i);
                } else {
                    for (int i = 0; i < postingCount; i++) widePostings[postingOffset + i] = list.getInt(i);
                }
                postingOffset += postingCount;
            }
        }
        // Exact arrays are retained when they are already trimmed to size.
        String[] retainedKeys = keys.length == size ? keys : Arrays.copyOf(keys, size);
        // When the caller's arrays are exactly size long they are kept by reference, so later
        // writes to them change the stored keys and values.
        Object[] retainedValues = values.length == size ? values : Arrays.copyOf(values, size);
        return new BakedGramSearchStorage<>(retainedKeys, retainedValues, size, bakedPostings, bitmapPostings, bitmapGramCount, compactPostings, widePostings, deduplicateResults);
    }

    /**
     * An empty query reports nothing rather than every element. A query of one to three characters
     * is itself a gram, so any entry holding that gram contains the query and needs no check;
     * longer queries go through candidateEntries. Without shared values, baked matches go out as a
     * lazy CandidateMatches view and each matching late key's set goes out separately. Otherwise
     * everything is merged into one set first, and the consumer is skipped when nothing matched.
     */
    @Override
    public void getSearchResults(String query, Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(consumer, "consumer");
        if (query.isEmpty()) {
            return;
        }
        int[] candidates = NO_ENTRIES;
        long compactCandidates = 0L;
        int candidateCount;
        if (query.length() <= 3) {
            // a query of up to three characters is a single gram, so the
            // baked map answers it directly.
            compactCandidates = entriesByGram.get(encodeGram(query, 0, query.length()));
            // An absent gram gives descriptor 0, whose length is 0, so the consumer is not called
            // for baked matches.
            candidateCount = postingLength(compactCandidates);
        } else {
            candidates = candidateEntries(query);
            candidateCount = candidates.length;
        }
        if (!deduplicateResults) {
            if (candidateCount > 0) {
                // Only one of candidates and compactCandidates carries the result: the array for
                // long queries, the descriptor for short ones.
                consumer.accept(new CandidateMatches(candidates, compactCandidates, candidateCount));
            }
            // late additions are reported as separate collections.
            for (Map.Entry<String, Set<T>> entry : additions.entrySet()) {
                // Late keys are not in the gram index, so they are matched with a plain substring
                // test.
                if (entry.getKey().contains(query)) consumer.accept(entry.getValue());
            }
            return;
        }
        Set<T> matches = new IdentityArraySet<>(candidateCount);
        addCandidates(matches, candidates, compactCandidates, candidateCount);
        for (Map.Entry<String, Set<T>> entry : additions.entrySet()) {
            if (entry.getKey().contains(query)) matches.addAll(entry.getValue());
        }
        if (!matches.isEmpty()) consumer.accept(matches);
    }

    /**
     * Builds an identity set of all baked and late-added values once and reuses it until put
     * clears it. The snapshot is cached only if additions is still the map read at the start,
     * checked under the monitor that put also holds. A snapshot that misses a concurrent put's
     * value is still delivered but not kept.
     */
    @Override
    public void getAllElements(Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        Set<T> snapshot = allElementsSnapshot;
        if (snapshot != null) {
            consumer.accept(snapshot);
            return;
        }
        Map<String, Set<T>> current = additions;
        Set<T> elements = identitySet();
        for (int i = 0; i < size; i++) addValue(elements, values[i]);
        for (Set<T> added : current.values()) elements.addAll(added);
        snapshot = Collections.unmodifiableSet(elements);
        synchronized (this) {
            if (additions == current) allElementsSnapshot = snapshot;
        }
        consumer.accept(snapshot);
    }

    /**
     * Builds a new map in which this key's value set is extended by value, publishes an
     * unmodifiable copy through the volatile field and drops the cached snapshot. Holding the
     * monitor stops two concurrent puts from each copying the old map and losing the other's
     * change. Values are compared by identity, so adding the same object twice under one key keeps
     * a single copy.
     */
    @Override
    public synchronized void put(String key, T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        Map<String, Set<T>> updated = new HashMap<>(additions);
        Set<T> valuesForKey = identitySet();
        Set<T> existing = additions.get(key); // immutable and never mutated in place
        if (existing != null) valuesForKey.addAll(existing);
        valuesForKey.add(value);
        updated.put(key, Collections.unmodifiableSet(valuesForKey));
        additions = Map.copyOf(updated);
        allElementsSnapshot = null;
    }

    /**
     * Reports baked key count, distinct gram count, how many grams use bitmaps and their total
     * words, and the number of late keys.
     */
    @Override
    public String statistics() {
        return "keys=" + size + " grams=" + entriesByGram.size() + " bitmapGrams=" + bitmapGramCount + " bitmapWords=" + bitmapPostings.length + " lateKeys=" + additions.size();
    }

    /**
     * Looks up every distinct trigram of the query (length - 2 positions, so 4 for a six-character
     * query) and returns no entries as soon as one is absent. Descriptors are insertion-sorted by
     * list length, so the shortest list seeds the candidates and each intersection can only shrink
     * them; that length therefore bounds both scratch buffers. Survivors are then confirmed with
     * String.contains, because holding every trigram does not mean holding them in sequence.
     */
    private int[] candidateEntries(String query) {
        int tokenLength = query.length();
        QueryScratch scratch = QUERY_SCRATCH.get();
        int maximumGrams = tokenLength - 2;
        scratch.begin(maximumGrams);
        long[] seenGrams = scratch.seenGrams;
        long[] postings = scratch.postingDescriptors;
        int postingCount = 0;
        for (int start = 0; start <= tokenLength - 3; start++) {
            long gram = encodeGram(query, start, 3);
            // A repeated trigram, as in "aaaa", would only intersect a list with itself.
            if (contains(seenGrams, postingCount, gram)) continue;
            long descriptor = entriesByGram.get(gram);
            if (descriptor == 0L) {
                scratch.end();
                return NO_ENTRIES;
            }
            int insertAt = postingCount;
            int descriptorLength = postingLength(descriptor);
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
        int candidateCapacity = postingLength(postings[0]);
        int[] first = scratch.ensureFirstBuffer(candidateCapacity);
        copyPosting(postings[0], first);
        if (postingCount == 1) {
            // The result is copied out of the thread-local buffer so it stays valid once later
            // queries on this thread reuse the buffer; CandidateMatches keeps this array.
            int[] result = Arrays.copyOf(first, filterCandidates(query, first, candidateCapacity));
            scratch.end();
            return result;
        }
        int[] second = scratch.ensureSecondBuffer(candidateCapacity);
        int[] candidates = first;
        int[] target = second;
        int candidateCount = candidateCapacity;
        for (int i = 1; i < postingCount; i++) {
            // Each intersection reads from candidates and writes into target, then the two buffers
            // swap roles.
            candidateCount = intersectInto(candidates, candidateCount, postings[i], target);
            if (candidateCount == 0) {
                scratch.end();
                return NO_ENTRIES;
            }
            candidates = target;
            target = target == first ? second : first;
        }
        int[] result = Arrays.copyOf(candidates, filterCandidates(query, candidates, candidateCount));
        scratch.end();
        return result;
    }

    /**
     * Negative descriptors are bitmaps or inline entries; non-negative ones point into whichever
     * packed array this index uses. left must be in ascending order.
     */
    private int intersectInto(int[] left, int leftSize, long rightDescriptor, int[] result) {
        if (rightDescriptor < 0L) return intersectIntoInline(left, leftSize, rightDescriptor, result);
        int rightOffset = postingOffset(rightDescriptor);
        int rightSize = postingLength(rightDescriptor);
        if (compactPostings != null) {
            return intersectIntoCompact(left, leftSize, rightOffset, rightSize, result);
        }
        return intersectIntoWide(left, leftSize, rightOffset, rightSize, result);
    }

    /**
     * A bitmap is probed once per left entry, so the cost follows leftSize and the output keeps
     * left's order. Inline one- or two-entry lists are merged like packed lists, read through
     * postingEntryAt.
     */
    private int intersectIntoInline(int[] left, int leftSize, long descriptor, int[] result) {
        if (isBitmapDescriptor(descriptor)) {
            int bitmapOffset = postingOffset(descriptor);
            int resultSize = 0;
            for (int i = 0; i < leftSize; i++) {
                int entry = left[i];
                if ((bitmapPostings[bitmapOffset + (entry >>> 6)] & (1L << (entry & 63))) != 0L) {
                    result[resultSize++] = entry;
                }
            }
            return resultSize;
        }
        int rightSize = postingLength(descriptor);
        int resultSize = 0;
        int leftIndex = 0;
        int rightIndex = 0;
        while (leftIndex < leftSize && rightIndex < rightSize) {
            int leftValue = left[leftIndex];
            int rightValue = postingEntryAt(descriptor, rightIndex);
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
     * Sorted merge: advance the smaller side and emit on equality; both inputs must be ascending,
     * and the output is ascending too.
     */
    private int intersectIntoCompact(int[] left, int leftSize, int rightOffset, int rightSize, int[] result) {
        int leftIndex = 0;
        int rightIndex = 0;
        int resultSize = 0;
        while (leftIndex < leftSize && rightIndex < rightSize) {
            int leftValue = left[leftIndex];
            int rightValue = compactPostings[rightOffset + rightIndex];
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
     * The same merge as intersectIntoCompact, over int ids, used when size exceeds 65,536.
     */
    private int intersectIntoWide(int[] left, int leftSize, int rightOffset, int rightSize, int[] result) {
        int leftIndex = 0;
        int rightIndex = 0;
        int resultSize = 0;
        while (leftIndex < leftSize && rightIndex < rightSize) {
            int leftValue = left[leftIndex];
            int rightValue = widePostings[rightOffset + rightIndex];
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
     * Expands a descriptor of any form into target in ascending order; target must hold at least
     * postingLength(descriptor) slots.
     */
    private void copyPosting(long descriptor, int[] target) {
        if (isBitmapDescriptor(descriptor)) {
            int bitmapOffset = postingOffset(descriptor);
            int targetIndex = 0;
            for (int wordIndex = 0; wordIndex < bitmapWordCount(size); wordIndex++) {
                long word = bitmapPostings[bitmapOffset + wordIndex];
                while (word != 0L) {
                    // Each pass emits the lowest set bit, and word & (word - 1) clears it; a value
                    // of 0b1010 in word 1 yields 65 and then 67.
                    target[targetIndex++] = (wordIndex << 6) + Long.numberOfTrailingZeros(word);
                    word &= word - 1L;
                }
            }
            return;
        }
        if (descriptor < 0L) {
            int count = postingLength(descriptor);
            for (int i = 0; i < count; i++) target[i] = postingEntryAt(descriptor, i);
            return;
        }
        int offset = postingOffset(descriptor);
        int count = postingLength(descriptor);
        if (compactPostings != null) {
            for (int i = 0; i < count; i++) target[i] = compactPostings[offset + i];
        } else {
            System.arraycopy(widePostings, offset, target, 0, count);
        }
    }

    /**
     * Random access into a list of any form; for bitmaps each call rescans words from the start
     * through bitmapEntryAt.
     */
    private int postingEntryAt(long descriptor, int index) {
        if (descriptor < 0L) {
            if (isBitmapDescriptor(descriptor)) return bitmapEntryAt(descriptor, index);
            // Top bits 10 without the bitmap marker mean a single entry in the low 32 bits;
            // otherwise two 16-bit entries, the first in bits 16..31.
            if ((descriptor >>> 62) == 2L) return (int) descriptor;
            return index == 0 ? (int) (descriptor >>> 16) & 0xFFFF : (int) descriptor & 0xFFFF;
        }
        return compactPostings != null ? compactPostings[postingOffset(descriptor) + index] : widePostings[postingOffset(descriptor) + index];
    }

    /**
     * Count in the high 32 bits and offset in the low 32; counts fit in an int, so the sign bit
     * stays clear, which is what separates packed lists from the inline and bitmap forms.
     */
    private static long encodePosting(int offset, int count) {
        return ((long) count << 32) | (offset & 0xFFFF_FFFFL);
    }

    /**
     * Sets bits 63 and 61, since 0xA in the top nibble is binary 1010.
     */
    private static long encodeSinglePosting(int entry) {
        return 0xA000_0000_0000_0000L | (entry & 0xFFFF_FFFFL);
    }

    /**
     * Top bits 11; ordinals must be below 65,536 so that the first one does not spill past bit 31
     * into the marker bits.
     */
    private static long encodeDoublePosting(int first, int second) {
        return 0xC000_0000_0000_0000L | ((long) first << 16) | (second & 0xFFFFL);
    }

    /**
     * Of the top three bits only bit 63 is set; the count sits in bits 32..60 and the offset in
     * the low 32, and shouldUseBitmap keeps the count below 2^29 so it fits.
     */
    private static long encodeBitmap(int offset, int count) {
        return 0x8000_0000_0000_0000L | ((long) count << 32) | (offset & 0xFFFF_FFFFL);
    }

    /**
     * Meaningful only for packed and bitmap descriptors; in inline ones the low bits are the
     * entries themselves.
     */
    private static int postingOffset(long descriptor) {
        return (int) descriptor;
    }

    /**
     * Example: encodePosting(40, 7) gives 7 << 32 | 40, so this returns 7 and postingOffset
     * returns 40.
     */
    private static int postingLength(long descriptor) {
        if (descriptor < 0L) {
            if (isBitmapDescriptor(descriptor)) return (int) (descriptor >>> 32) & 0x1FFF_FFFF;
            return (descriptor >>> 62) == 2L ? 1 : 2;
        }
        return (int) (descriptor >>> 32);
    }

    /**
     * Picks a bitmap only for unigrams and bigrams in an index of at least 1024 entries with more
     * than two postings, and only when the bitmap is smaller than the list. Example: size 4096
     * gives 64 words, or 512 bytes, so a compact list needs more than 256 entries and a wide list
     * more than 128.
     */
    private static boolean shouldUseBitmap(long gram, int postingCount, int size, boolean compactIds) {
        if (DISABLE_DENSE_BITMAPS || size < 1024 || postingCount <= 2 || (gram >>> 48) >= 3L || postingCount >= 0x2000_0000) return false;
        if (compactIds && postingCount == 2) return false;
        long bitmapBytes = bitmapWordCount(size) * 8L;
        long listBytes = (long) postingCount * (compactIds ? 2L : 4L);
        return bitmapBytes < listBytes;
    }

    // Top bits 100 mark a bitmap, 101 a single inline entry and 11 two inline entries.
    private static boolean isBitmapDescriptor(long descriptor) {
        // Bit 61 separates bitmaps from single inline entries, which share top bits 10.
        return descriptor < 0L && (descriptor >>> 62) == 2L && (descriptor & 0x2000_0000_0000_0000L) == 0L;
    }

    /**
     * Rounds up to whole 64-bit words, computed in long so a size near Integer.MAX_VALUE cannot
     * overflow; size 1000 gives 16.
     */
    private static int bitmapWordCount(int size) {
        return (int) ((size + 63L) >>> 6);
    }

    /**
     * Skips whole words by bit count, then clears the lowest bits of the word holding the target.
     * Example: with word counts 3 and 5 and index 4, the first word is skipped (index becomes 1)
     * and the second set bit of word 1 is returned.
     */
    private int bitmapEntryAt(long descriptor, int index) {
        int offset = postingOffset(descriptor);
        for (int wordIndex = 0; wordIndex < bitmapWordCount(size); wordIndex++) {
            long word = bitmapPostings[offset + wordIndex];
            int count = Long.bitCount(word);
            if (index >= count) {
                index -= count;
                continue;
            }
            while (index-- > 0) word &= word - 1L;
            return (wordIndex << 6) + Long.numberOfTrailingZeros(word);
        }
        throw new IndexOutOfBoundsException("Bitmap posting index out of range");
    }

    /**
     * Emits the unigram, bigram and trigram starting at each position, laid out exactly as
     * encodeGram does so lookups match. The two branches differ only in how they recognise a gram
     * this entry has already added.
     */
    private static void addGrams(Long2ObjectOpenHashMap<IntArrayList> postings, Long2IntOpenHashMap seenAtEntry, LocalGramDeduper localDeduper, String key, int entry, boolean useLocalDeduper) {
        int keyLength = key.length();
        if (useLocalDeduper) {
            localDeduper.beginEntry(entry, keyLength);
            for (int start = 0; start < keyLength; start++) {
                long first = key.charAt(start);
                addLocalGram(postings, localDeduper, (1L << 48) | (first << 32), entry);
                if (start + 1 < keyLength) {
                    long second = key.charAt(start + 1);
                    long pair = (first << 32) | (second << 16) | (2L << 48);
                    addLocalGram(postings, localDeduper, pair, entry);
                    if (start + 2 < keyLength) {
                        long third = key.charAt(start + 2);
                        long triple = (first << 32) | (second << 16) | third | (3L << 48);
                        addLocalGram(postings, localDeduper, triple, entry);
                    }
                }
            }
            return;
        }
        for (int start = 0; start < keyLength; start++) {
            long first = key.charAt(start);
            addOverflowGram(postings, seenAtEntry, (1L << 48) | (first << 32), entry);
            if (start + 1 < keyLength) {
                long second = key.charAt(start + 1);
                long pair = (first << 32) | (second << 16) | (2L << 48);
                addOverflowGram(postings, seenAtEntry, pair, entry);
                if (start + 2 < keyLength) {
                    long third = key.charAt(start + 2);
                    long triple = (first << 32) | (second << 16) | third | (3L << 48);
                    addOverflowGram(postings, seenAtEntry, triple, entry);
                }
            }
        }
    }

    /**
     * Appends entry to the gram's list only the first time this entry produces the gram.
     */
    private static void addLocalGram(Long2ObjectOpenHashMap<IntArrayList> postings, LocalGramDeduper localDeduper, long gram, int entry) {
        if (localDeduper.add(gram)) {
            IntArrayList list = postings.get(gram);
            if (list == null) {
                list = new IntArrayList();
                postings.put(gram, list);
            }
            list.add(entry);
        }
    }

    /**
     * seenAtEntry remembers the last entry that added each gram; entries arrive in increasing
     * order, so an equal value means this entry already added it.
     */
    private static void addOverflowGram(Long2ObjectOpenHashMap<IntArrayList> postings, Long2IntOpenHashMap seenAtEntry, long gram, int entry) {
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

    /**
     * Open-addressing set of the current key's grams that is never cleared: each slot records the
     * stamp of the entry that wrote it, so slots left by earlier keys read as empty once a new
     * stamp begins.
     */
    private static final class LocalGramDeduper {
        private static final long MAX_TABLE_CAPACITY = 1_048_576L;

        // avoid HashMap entry allocation when extracting unigrams, bigrams
        // and trigrams for each key.
        private long[] grams = new long[16];
        private int[] entries = new int[16];
        private int currentEntry;
        private int hashShift = Long.SIZE - 4;

        /**
         * Six slots per character keep up to three grams per position at half load or less; keys
         * longer than 174,762 characters would exceed the 2^20-slot cap and go to the overflow
         * map.
         */
        private static boolean canHandle(int keyLength) {
            return Math.max(16L, keyLength * 6L) <= MAX_TABLE_CAPACITY;
        }

        /**
         * Sets the stamp and grows the table to the next power of two of at least max(16, 6 *
         * keyLength); the table never shrinks. Example: a 10-character key needs 60, giving 64
         * slots and hashShift 58.
         */
        private void beginEntry(int entry, int keyLength) {
            int stamp = entry + 1; // 0 means "empty", so entry ordinal zero has a non-zero stamp.
            if (currentEntry == stamp) return;
            currentEntry = stamp;
            long required = Math.max(16L, keyLength * 6L);
            int capacity = 16;
            while (capacity < required && capacity < MAX_TABLE_CAPACITY) capacity <<= 1;
            if (capacity > grams.length) {
                grams = new long[capacity];
                entries = new int[capacity];
                hashShift = Long.SIZE - Integer.numberOfTrailingZeros(capacity);
            }
        }

        /**
         * Multiplicative hashing takes the top log2(capacity) bits as the start slot, then probes
         * linearly with wraparound; returns true when the gram is newly stored under the current
         * stamp. The load limit set in beginEntry leaves free slots, so the loop always ends.
         */
        private boolean add(long gram) {
            int stamp = currentEntry;
            for (int slot = (int) (gram * 0x9E3779B97F4A7C95L >>> hashShift);; slot = (slot + 1) & (grams.length - 1)) {
                if (entries[slot] != stamp) {
                    grams[slot] = gram;
                    entries[slot] = stamp;
                    return true;
                }
                if (grams[slot] == gram) {
                    return false;
                }
            }
        }
    }

    /**
     * Expected gram count: the entry count divided by the jeirewired.gramMapCapacityDivisor
     * property (default 2, at least 1), clamped to 16..1,048,576; 10,000 entries give 5,000.
     */
    private static int initialCapacity(int size) {
        int divisor = Math.max(1, (int) Integer.getInteger("jeirewired.gramMapCapacityDivisor", 2));
        return Math.max(16, Math.min(1_048_576, size / divisor));
    }

    /**
     * Moves matching candidates to the front in place, keeping their order, and returns how many
     * remain.
     */
    private int filterCandidates(String query, int[] candidates, int count) {
        int matches = 0;
        for (int i = 0; i < count; i++) {
            int candidate = candidates[i];
            if (keys[candidate].contains(query)) candidates[matches++] = candidate;
        }
        return matches;
    }

    /**
     * Adds the baked values for either a short query's descriptor or a long query's candidate
     * array; for bitmaps the bit walk stops after candidateCount entries.
     */
    private void addCandidates(Set<T> target, int[] candidates, long compactDescriptor, int candidateCount) {
        if (compactDescriptor != 0L) {
            if (isBitmapDescriptor(compactDescriptor)) {
                int offset = postingOffset(compactDescriptor);
                int added = 0;
                for (int wordIndex = 0; wordIndex < bitmapWordCount(size) && added < candidateCount; wordIndex++) {
                    long word = bitmapPostings[offset + wordIndex];
                    while (word != 0L && added < candidateCount) {
                        int entry = (wordIndex << 6) + Long.numberOfTrailingZeros(word);
                        addValue(target, values[entry]);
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
        for (int i = 0; i < candidateCount; i++) addValue(target, values[candidates[i]]);
    }

    /**
     * Packs up to three UTF-16 chars at bits 32, 16 and 0 with the length from bit 48 up, so grams
     * of different lengths never share a code.
     */
    private static long encodeGram(String value, int start, int length) {
        long result = (long) length << 48;
        for (int offset = 0; offset < length; offset++) {
            result |= ((long) value.charAt(start + offset)) << ((2 - offset) * 16);
        }
        return result;
    }

    /**
     * Linear search over the first size slots of values.
     */
    private static boolean contains(long[] values, int size, long target) {
        for (int i = 0; i < size; i++) if (values[i] == target) return true;
        return false;
    }

    /**
     * Per-thread reusable arrays for candidateEntries; begin and the ensure methods only grow
     * them, and end drops any that exceed the retention limits.
     */
    static final class QueryScratch {
        private long[] seenGrams = NO_GRAMS;
        private long[] postingDescriptors = NO_GRAMS;
        private int[] firstBuffer = NO_ENTRIES;
        private int[] secondBuffer = NO_ENTRIES;

        /**
         * seenGrams and postingDescriptors grow together because both hold one slot per trigram.
         */
        void begin(int requiredGrams) {
            if (seenGrams.length < requiredGrams) {
                seenGrams = new long[requiredGrams];
                postingDescriptors = new long[requiredGrams];
            }
        }

        int[] ensureFirstBuffer(int requiredSize) {
            if (firstBuffer.length < requiredSize) firstBuffer = new int[requiredSize];
            return firstBuffer;
        }

        int[] ensureSecondBuffer(int requiredSize) {
            if (secondBuffer.length < requiredSize) secondBuffer = new int[requiredSize];
            return secondBuffer;
        }

        void end() {
            if (seenGrams.length > MAX_RETAINED_QUERY_GRAMS) {
                seenGrams = NO_GRAMS;
                postingDescriptors = NO_GRAMS;
            }
            if (firstBuffer.length > MAX_RETAINED_QUERY_CANDIDATES) firstBuffer = NO_ENTRIES;
            if (secondBuffer.length > MAX_RETAINED_QUERY_CANDIDATES) secondBuffer = NO_ENTRIES;
        }

        /**
         * Current retained sizes, showing whether end has released large buffers.
         */
        int retainedCandidateCapacity() {
            return Math.max(firstBuffer.length, secondBuffer.length);
        }

        int retainedGramCapacity() {
            return seenGrams.length;
        }
    }

    /**
     * Identity-based set, so distinct objects that are equal are all kept.
     */
    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Unchecked cast: baked values are held as Object and treated as T.
     */
    @SuppressWarnings("unchecked")
    private static <T> void addValue(Set<T> target, Object value) {
        target.add((T) value);
    }

    /**
     * Lazy read-only view over match ordinals that reads values on demand and builds no element
     * set. size is candidateCount, while a bitmap iterator walks the words until they run out.
     */
    private final class CandidateMatches extends AbstractCollection<T> {
        private final int[] candidates;
        private final long compactDescriptor;
        private final int candidateCount;

        private CandidateMatches(int[] candidates, long compactDescriptor, int candidateCount) {
            this.candidates = candidates;
            this.compactDescriptor = compactDescriptor;
            this.candidateCount = candidateCount;
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<>() {
                private int index;
                private int nextIndex = -1;
                private int bitmapWordIndex;
                // The iterator starts on word 0 of a bitmap; for the other forms this field stays
                // 0 and is not read.
                private long bitmapWord = isBitmapDescriptor(compactDescriptor) ? bitmapPostings[postingOffset(compactDescriptor)] : 0L;

                @Override
                public boolean hasNext() {
                    // nextIndex holds an ordinal that hasNext found and next has not yet consumed;
                    // -1 means none is pending.
                    if (nextIndex >= 0) return true;
                    if (isBitmapDescriptor(compactDescriptor)) {
                        // Skips empty words, stopping at the bitmap's last word.
                        while (bitmapWord == 0L && bitmapWordIndex + 1 < bitmapWordCount(size)) {
                            bitmapWord = bitmapPostings[postingOffset(compactDescriptor) + ++bitmapWordIndex];
                        }
                        if (bitmapWord == 0L) return false;
                        nextIndex = (bitmapWordIndex << 6) + Long.numberOfTrailingZeros(bitmapWord);
                        bitmapWord &= bitmapWord - 1L;
                        return true;
                    }
                    if (index < candidateCount) {
                        nextIndex = compactDescriptor != 0L ? postingEntryAt(compactDescriptor, index++) : candidates[index++];
                        return true;
                    }
                    return false;
                }

                @Override
                public T next() {
                    if (!hasNext()) throw new NoSuchElementException();
                    int result = nextIndex;
                    nextIndex = -1;
                    @SuppressWarnings("unchecked")
                    T value = (T) values[result];
                    return value;
                }
            };
        }

        @Override
        public int size() {
            return candidateCount;
        }
    }
}
