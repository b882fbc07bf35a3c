/*
 * Builds a substring index over a fixed batch of key/value pairs and answers JEI search queries
 * against it, plus a small copy-on-write map of entries added later. build records every distinct
 * 1-, 2- and 3-character gram of each key with an ascending list of entry ids. It then bakes each
 * list into a 64-bit descriptor that holds one or two ids inline, points into a shared char or int
 * posting array, or points at a dense bitmap. Queries of up to three characters are a single
 * descriptor lookup. Longer queries intersect the descriptors of their trigrams, smallest first,
 * in per-thread scratch buffers, then confirm each survivor with String.contains. Results reach
 * the consumer either as a lazy view over entry ids or, when the batch repeated a value, as one
 * merged set.
 */
package org.galderen.jeirewired.fabric1201;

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

import org.galderen.jeirewired.fabric1201.shared.jeirewired.IdentityArraySet;

/**
 * Instances are created only through build; the baked fields never change after construction,
 * while additions and allElementsSnapshot are replaced wholesale under the instance lock and read
 * through volatile fields.
 */
final class BakedGramSearchStorage<T> implements ISearchStorage<T> {
    /**
     * Shared empty result for queries with no candidates; an empty array has no slots to write, so
     * sharing it is harmless.
     */
    private static final int[] NO_ENTRIES = new int[0];
    /**
     * Per-thread reusable buffers for candidateEntries, so concurrent queries on different threads
     * never share intersection arrays.
     */
    private static final ThreadLocal<QueryScratch> QUERY_SCRATCH = ThreadLocal.withInitial(QueryScratch::new);
    /**
     * Read once at class load from the system property; when true, every gram is stored as a list
     * or inline descriptor instead of a bitmap.
     */
    private static final boolean DISABLE_DENSE_BITMAPS = Boolean.getBoolean("jeirewired.disableDenseGramBitmaps");
    /**
     * Key text per entry id, used by filterCandidates to confirm that a trigram match really
     * contains the whole query.
     */
    private final String[] keys;
    /**
     * Value per entry id; every result is produced by indexing this array with entry ids.
     */
    private final Object[] values;
    private final int size;
    /**
     * Maps an encoded gram (see encodeGram) to its posting descriptor; a missing gram reads as 0L,
     * which no stored descriptor equals.
     */
    private final Long2LongOpenHashMap entriesByGram;
    /**
     * All bitmap postings laid end to end; each bitmap gram owns bitmapWordCount(size) consecutive
     * words, with bit (id & 63) of word (id >>> 6) set for each entry id.
     */
    private final long[] bitmapPostings;
    private final int bitmapGramCount;
    /**
     * Posting lists as 16-bit ids, used when size is at most 65536; exactly one of compactPostings
     * and widePostings is non-null.
     */
    private final char[] compactPostings;
    /**
     * Posting lists as full int ids, used when size exceeds 65536.
     */
    private final int[] widePostings;
    /**
     * True when build found a value already present in uniqueValues, so raw candidate ids could
     * yield a value twice and results must be merged through a set.
     */
    private final boolean deduplicateResults;
    /**
     * Entries added by put after baking, mapping each key to an unmodifiable set of values; the
     * map is immutable and replaced on each put, so readers iterate a stable copy without locking.
     */
    private volatile Map<String, Set<T>> additions = Map.of();
    /**
     * Cached result of getAllElements, cleared by put; null means it must be rebuilt on the next
     * call.
     */
    private volatile Set<T> allElementsSnapshot;

    /**
     * Stores the already-baked structures as given; all validation and encoding happen in build.
     */
    private BakedGramSearchStorage(
            String[] keys,
            Object[] values,
            int size,
            Long2LongOpenHashMap entriesByGram,
            long[] bitmapPostings,
            int bitmapGramCount,
            char[] compactPostings,
            int[] widePostings,
            boolean deduplicateResults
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
     * Indexes the first size entries, pairing keys[i] with values[i] as entry id i; a null key or
     * value in that range throws NullPointerException, and a size outside 0..min(lengths) throws
     * IndexOutOfBoundsException. Grams are gathered into growable lists in one pass, the space
     * each baked form needs is summed in a second, and a third fills exactly sized arrays and
     * descriptors.
     */
    static <T> BakedGramSearchStorage<T> build(String[] keys, Object[] values, int size) {
        Objects.requireNonNull(keys, "keys");
        Objects.requireNonNull(values, "values");
        if (size < 0 || size > keys.length || size > values.length) {
            throw new IndexOutOfBoundsException("Invalid search index entry count " + size);
        }

        // Presizes the gram maps from the entry count; see initialCapacity for the clamping.
        int expectedGrams = initialCapacity(size);
        Long2ObjectOpenHashMap<IntArrayList> postings = new Long2ObjectOpenHashMap<>(expectedGrams);
        LocalGramDeduper localDeduper = new LocalGramDeduper();
        Long2IntOpenHashMap seenAtEntry = null;
        // Detects a value appearing at more than one entry id; only the resulting flag is kept.
        Set<Object> uniqueValues = new IdentityArraySet<>(size);
        boolean deduplicateResults = false;
        for (int entry = 0; entry < size; entry++) {
            String key = Objects.requireNonNull(keys[entry], "key");
            Object value = Objects.requireNonNull(values[entry], "value");
            if (!uniqueValues.add(value)) {
                deduplicateResults = true;
            }
            // The per-entry table handles keys of up to 174762 characters (6 slots per character
            // within 2^20 slots). Longer keys fall back to a shared map, created the first time
            // such a key appears.
            boolean useLocalDeduper = LocalGramDeduper.canHandle(key.length());
            if (!useLocalDeduper && seenAtEntry == null) {
                seenAtEntry = new Long2IntOpenHashMap(expectedGrams);
                // -1 marks a gram not yet seen, since entry ids start at 0.
                seenAtEntry.defaultReturnValue(-1);
            }
            // Entries are visited in ascending id order and each gram is added at most once per
            // entry, so every posting list ends up strictly ascending, which the merge
            // intersections rely on.
            addGrams(postings, seenAtEntry, localDeduper, key, entry, useLocalDeduper);
        }

        // First pass: sum the words and list slots each gram will need. A single id, and a pair of
        // ids when ids are compact, is packed into the descriptor and takes no array space.
        long totalPostings = 0L;
        long totalBitmapWords = 0L;
        // With at most 65536 entries, ids 0..65535 fit a char and a 16-bit half of a two-entry
        // descriptor.
        boolean compactPostingIds = size <= 0x10000;
        for (LongIterator iterator = postings.keySet().iterator(); iterator.hasNext();) {
            long gram = iterator.nextLong();
            int postingCount = postings.get(gram).size();
            if (shouldUseBitmap(gram, postingCount, size, compactPostingIds)) {
                totalBitmapWords += bitmapWordCount(size);
            } else if (postingCount > 1 && (!compactPostingIds || postingCount != 2)) {
                totalPostings += postingCount;
            }
        }
        // Offsets are stored as ints, so totals past Integer.MAX_VALUE could not be addressed.
        if (totalPostings > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Search index has too many gram postings: " + totalPostings);
        }
        if (totalBitmapWords > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Search index has too many bitmap words: " + totalBitmapWords);
        }

        // Second pass: allocate arrays of exactly the summed size; the branch choices below must
        // match the first pass or the offsets would run past the arrays.
        long[] bitmapPostings = new long[(int) totalBitmapWords];
        char[] compactPostings = compactPostingIds ? new char[(int) totalPostings] : null;
        int[] widePostings = compactPostings == null ? new int[(int) totalPostings] : null;
        Long2LongOpenHashMap bakedPostings = new Long2LongOpenHashMap(postings.size());
        // 0 means absent, matching the check in candidateEntries and the length 0 that
        // postingLength gives for 0L.
        bakedPostings.defaultReturnValue(0L);
        int postingOffset = 0;
        int bitmapOffset = 0;
        int bitmapGramCount = 0;
        for (LongIterator iterator = postings.keySet().iterator(); iterator.hasNext();) {
            long gram = iterator.nextLong();
            IntArrayList list = postings.get(gram);
            int postingCount = list.size();
            // Example with size 4096: a bitmap costs 64 words, or 512 bytes, against 2 bytes per
            // compact id, so a one- or two-character gram found in more than 256 entries becomes a
            // bitmap.
            if (shouldUseBitmap(gram, postingCount, size, compactPostingIds)) {
                bakedPostings.put(gram, encodeBitmap(bitmapOffset, postingCount));
                for (int i = 0; i < postingCount; i++) {
                    int entry = list.getInt(i);
                    // Sets bit (entry & 63) of word (entry >>> 6) within this gram's slice; for
                    // entry 70 that is bit 6 of word 1.
                    bitmapPostings[bitmapOffset + (entry >>> 6)] |= 1L << (entry & 63);
                }
                bitmapOffset += bitmapWordCount(size);
                bitmapGramCount++;
                continue;
            }
            if (postingCount == 1) {
                bakedPostings.put(gram, encodeSinglePosting(list.getInt(0)));
                continue;
            }
            // Two compact ids go inline in the descriptor; with wide ids a pair goes to the list
            // arrays instead, since the two-entry form stores only 16 bits per id.
            if (compactPostings != null && postingCount == 2) {
                bakedPostings.put(gram, encodeDoublePosting(list.getInt(0), list.getInt(1)));
                continue;
            }

            // Non-negative descriptor with the count in the high half and the start offset in the
            // low half.
            bakedPostings.put(gram, encodePosting(postingOffset, postingCount));
            if (compactPostings != null) {
                for (int i = 0; i < postingCount; i++) {
                    // The cast is lossless because compact mode caps ids at 65535.
                    compactPostings[postingOffset + i] = (char) list.getInt(i);
                }
            } else {
                for (int i = 0; i < postingCount; i++) {
                    widePostings[postingOffset + i] = list.getInt(i);
                }
            }
            postingOffset += postingCount;
        }

        // An array that already has exactly size elements is kept without copying, so the storage
        // shares it with the caller; otherwise it is trimmed to size.
        String[] retainedKeys = keys.length == size ? keys : Arrays.copyOf(keys, size);
        Object[] retainedValues = values.length == size ? values : Arrays.copyOf(values, size);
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
     * An empty query produces no callback. Otherwise the consumer may be called several times:
     * once for indexed matches and once per matching late key when no deduplication is needed, or
     * once with a merged set when it is. Nothing is passed when nothing matches.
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
        // A query of one to three characters is itself a gram, and every indexed gram is a real
        // substring of its key, so the descriptor lists exact matches with no contains check. For
        // "ab" the lookup key is 2 << 48 | 'a' << 32 | 'b' << 16, the same value addGrams stored.
        if (query.length() <= 3) {
            compactCandidates = entriesByGram.get(encodeGram(query, 0, query.length()));
            candidateCount = postingLength(compactCandidates);
        } else {
            // Longer queries get a fresh array of confirmed entry ids in ascending order.
            candidates = candidateEntries(query);
            candidateCount = candidates.length;
        }
        // With no repeated values among the indexed entries, the ids can be handed over as a lazy
        // collection without building a set.
        if (!deduplicateResults) {
            if (candidateCount > 0) {
                consumer.accept(new CandidateMatches(candidates, compactCandidates, candidateCount));
            }
            // Late additions are matched by a plain substring test on each added key.
            for (Map.Entry<String, Set<T>> entry : additions.entrySet()) {
                if (entry.getKey().contains(query)) {
                    consumer.accept(entry.getValue());
                }
            }
            return;
        }
        // Merges indexed and late matches into one set, so a value reachable from several entry
        // ids or keys is reported once.
        Set<T> matches = new IdentityArraySet<>(candidateCount);
        addCandidates(matches, candidates, compactCandidates, candidateCount);

        for (Map.Entry<String, Set<T>> entry : additions.entrySet()) {
            if (entry.getKey().contains(query)) {
                matches.addAll(entry.getValue());
            }
        }

        if (!matches.isEmpty()) {
            consumer.accept(matches);
        }
    }

    /**
     * Hands over every indexed and late value as one unmodifiable identity set, built on the first
     * call and cached until the next put.
     */
    @Override
    public void getAllElements(Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        Set<T> snapshot = allElementsSnapshot;
        if (snapshot != null) {
            consumer.accept(snapshot);
            return;
        }

        // Reads additions once, so the set and the staleness check below refer to the same map.
        Map<String, Set<T>> source = additions;
        Set<T> elements = identitySet();
        for (int i = 0; i < size; i++) {
            addValue(elements, values[i]);
        }
        for (Set<T> added : source.values()) {
            elements.addAll(added);
        }
        snapshot = Collections.unmodifiableSet(elements);
        // Caches only if no put replaced additions while the set was built; otherwise the cache
        // reset done by put would be overwritten by a set missing the new value. The caller still
        // receives the set just built.
        synchronized (this) {
            if (additions == source) {
                allElementsSnapshot = snapshot;
            }
        }
        consumer.accept(snapshot);
    }

    /**
     * Copy-on-write update under the instance lock: the map and the key's set are rebuilt and
     * published through the volatile field, so concurrent readers see either the old or the new
     * map in full. Values are compared by identity, so putting the same object under a key twice
     * keeps one copy. Each call copies the whole map, costing time in proportion to the number of
     * late keys.
     */
    @Override
    public synchronized void put(String key, T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        Map<String, Set<T>> updated = new HashMap<>(additions);
        Set<T> valuesForKey = identitySet();
        Set<T> existing = additions.get(key);
        if (existing != null) {
            valuesForKey.addAll(existing);
        }
        valuesForKey.add(value);
        updated.put(key, Collections.unmodifiableSet(valuesForKey));
        additions = Map.copyOf(updated);
        // Drops the cached getAllElements result, which lacks the new value.
        allElementsSnapshot = null;
    }

    /**
     * Summarises index size; grams counts distinct 1-, 2- and 3-character grams across all keys.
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
     * Returns the ascending ids of entries whose key contains query, for queries of four or more
     * characters. It looks up each distinct trigram, returns nothing as soon as one is absent,
     * intersects the posting lists from shortest to longest, then filters the survivors with
     * String.contains. The result is a copy, because the working buffers belong to this thread's
     * scratch and the next query reuses them.
     */
    private int[] candidateEntries(String query) {
        int tokenLength = query.length();
        QueryScratch scratch = QUERY_SCRATCH.get();
        // A query of n characters has n - 2 trigram start positions, an upper bound on its
        // distinct trigrams; "abcd" has two.
        int maximumGrams = tokenLength - 2;
        scratch.begin(maximumGrams);
        long[] seenGrams = scratch.seenGrams;
        long[] postings = scratch.postingDescriptors;
        int postingCount = 0;

        for (int start = 0; start <= tokenLength - 3; start++) {
            long gram = encodeGram(query, start, 3);
            // A repeated trigram, such as "aaa" in "aaaaa", adds nothing to the intersection, so a
            // linear scan of the grams already taken skips it.
            if (contains(seenGrams, postingCount, gram)) {
                continue;
            }

            long descriptor = entriesByGram.get(gram);
            // An absent trigram means no key contains the query.
            if (descriptor == 0L) {
                scratch.end(postingCount);
                return NO_ENTRIES;
            }

            // Keep descriptors sorted by posting length so the smallest list drives the intersection.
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
            scratch.end(postingCount);
            return NO_ENTRIES;
        }

        // The shortest list bounds the result size, so both buffers need only this many slots.
        int candidateCapacity = postingLength(postings[0]);
        int[] first = scratch.ensureFirstBuffer(candidateCapacity);
        // Expands the shortest posting into ascending ids in the first buffer; copyPosting handles
        // any of the four descriptor forms.
        copyPosting(postings[0], first);
        if (postingCount == 1) {
            // With one distinct trigram, as for "aaaa", a key like "xaaax" passes the lookup but
            // lacks the query, so contains filtering is still needed.
            int[] result = Arrays.copyOf(first, filterCandidates(query, first, candidateCapacity));
            scratch.end(postingCount);
            return result;
        }

        int[] second = scratch.ensureSecondBuffer(candidateCapacity);
        int[] candidates = first;
        int[] target = second;
        int candidateCount = candidateCapacity;
        // Ping-pong between the two buffers: each round intersects the current ids with the next
        // list into the other buffer. An intersection can only shrink, so the buffers never
        // overflow, and an empty one ends the search early.
        for (int i = 1; i < postingCount; i++) {
            candidateCount = intersectInto(candidates, candidateCount, postings[i], target);
            if (candidateCount == 0) {
                scratch.end(postingCount);
                return NO_ENTRIES;
            }
            candidates = target;
            target = target == first ? second : first;
        }

        // Trigram presence does not imply adjacency: for "abcd", the key "abcxbcd" holds both
        // "abc" and "bcd" but not the query, so the contains check removes it.
        int[] result = Arrays.copyOf(candidates, filterCandidates(query, candidates, candidateCount));
        scratch.end(postingCount);
        return result;
    }

    /**
     * Writes into result the ids found both in the ascending array left and in the posting
     * described by rightDescriptor, keeping ascending order, and returns how many were written.
     * Negative descriptors carry their ids inline or in a bitmap; others select a merge over
     * whichever list array this index uses.
     */
    private int intersectInto(int[] left, int leftSize, long rightDescriptor, int[] result) {
        if (rightDescriptor < 0L) {
            return intersectIntoInline(left, leftSize, rightDescriptor, result);
        }

        int rightOffset = postingOffset(rightDescriptor);
        int rightSize = postingLength(rightDescriptor);
        if (compactPostings != null) {
            return intersectIntoCompact(left, leftSize, rightOffset, rightSize, result);
        }
        return intersectIntoWide(left, leftSize, rightOffset, rightSize, result);
    }

    /**
     * For a bitmap, each left id is tested directly against its bit, one array read per id
     * whatever the bitmap size; for one or two inline ids, a merge walk reads them by index.
     */
    private int intersectIntoInline(int[] left, int leftSize, long descriptor, int[] result) {
        if (isBitmapDescriptor(descriptor)) {
            int bitmapOffset = postingOffset(descriptor);

            int resultSize = 0;
            for (int i = 0; i < leftSize; i++) {
                int entry = left[i];
                // Example: id 130 is checked at bit 2 of word 2 in the gram's slice.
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
        // Both sides are strictly ascending, so advancing the smaller side never skips a common
        // id.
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
     * Same merge as above, reading right ids from the char array; each char widens to an int id
     * 0..65535.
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
     * Same merge over the int posting array used when ids exceed the 16-bit range.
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
     * Writes every id of a descriptor into target from index 0 in ascending order; target must
     * hold postingLength(descriptor) slots.
     */
    private void copyPosting(long descriptor, int[] target) {
        if (isBitmapDescriptor(descriptor)) {
            int bitmapOffset = postingOffset(descriptor);
            int targetIndex = 0;
            for (int wordIndex = 0; wordIndex < bitmapWordCount(size); wordIndex++) {
                // Enumerates set bits lowest first: word & (word - 1) clears the lowest set bit
                // and numberOfTrailingZeros gives its position. A word 0b1010 at word index 1
                // yields ids 65 and 67.
                for (long word = bitmapPostings[bitmapOffset + wordIndex]; word != 0L; word &= word - 1L) {
                    target[targetIndex++] = (wordIndex << 6) + Long.numberOfTrailingZeros(word);
                }
            }
            return;
        }

        if (descriptor < 0L) {
            int count = postingLength(descriptor);
            for (int i = 0; i < count; i++) {
                target[i] = postingEntryAt(descriptor, i);
            }
            return;
        }

        int offset = postingOffset(descriptor);
        int count = postingLength(descriptor);
        if (compactPostings != null) {
            for (int i = 0; i < count; i++) {
                target[i] = compactPostings[offset + i];
            }
        } else {
            System.arraycopy(widePostings, offset, target, 0, count);
        }
    }

    /**
     * Returns the id at position index within a descriptor's posting. Inline and list forms answer
     * directly, while bitmaps are scanned word by word in bitmapEntryAt, which is why
     * addCandidates and the CandidateMatches iterator enumerate bitmap bits themselves.
     */
    private int postingEntryAt(long descriptor, int index) {
        if (descriptor < 0L) {
            if (isBitmapDescriptor(descriptor)) {
                return bitmapEntryAt(descriptor, index);
            }
            // Tag 10 with bit 61 set: the single id sits in the low 32 bits.
            if ((descriptor >>> 62) == 2L) {
                return (int) descriptor;
            }
            // Tag 11: index 0 reads bits 16..31 and index 1 the low 16 bits; for ids 5 and 9 the
            // low 32 bits are 0x00050009.
            return index == 0
                    ? (int) (descriptor >>> 16) & 0xFFFF
                    : (int) descriptor & 0xFFFF;
        }
        int value = compactPostings != null
                ? compactPostings[postingOffset(descriptor) + index]
                : widePostings[postingOffset(descriptor) + index];
        return value;
    }

    // Descriptor layout: non-negative values hold count and offset into the posting arrays;
    // top bits 10 mark a bitmap (bit 61 clear) or a single inline entry (bit 61 set);
    // top bits 11 mark two inline 16-bit entries.
    private static long encodePosting(int offset, int count) {
        // Count in bits 32..62 and offset in the low 32 bits; both are non-negative ints, so bit
        // 63 stays clear and the value cannot match the inline or bitmap tags.
        return ((long) count << 32) | (offset & 0xFFFFFFFFL);
    }

    private static long encodeSinglePosting(int entry) {
        // The constant sets bits 63 and 61, giving tag 10 with the single-entry marker; the id is
        // in the low 32 bits.
        return 0xA000000000000000L | (entry & 0xFFFFFFFFL);
    }

    private static long encodeDoublePosting(int first, int second) {
        // The first id is shifted by 16 without masking, so it must already fit in 16 bits, which
        // compact mode ensures.
        return (3L << 62) | ((long) first << 16) | (second & 0xFFFFL);
    }

    private static long encodeBitmap(int offset, int count) {
        // Bit 63 with bit 61 clear marks a bitmap; the count must stay below 2^29 so it ends below
        // bit 61, which shouldUseBitmap enforces.
        return Long.MIN_VALUE | ((long) count << 32) | (offset & 0xFFFFFFFFL);
    }

    /**
     * Low 32 bits: the list or bitmap offset for array-backed forms.
     */
    private static int postingOffset(long descriptor) {
        return (int) descriptor;
    }

    /**
     * Number of ids in a descriptor; 0L, an absent gram, gives 0. A bitmap count is masked to 29
     * bits to drop the tag bits above it.
     */
    private static int postingLength(long descriptor) {
        if (descriptor < 0L) {
            if (isBitmapDescriptor(descriptor)) {
                return (int) (descriptor >>> 32) & 0x1FFFFFFF;
            }
            return (descriptor >>> 62) == 2L ? 1 : 2;
        }
        return (int) (descriptor >>> 32);
    }

    /**
     * Chooses a bitmap only for one- and two-character grams (length field below 3) in an index of
     * at least 1024 entries, with more than two ids and fewer than 2^29, and only when the bitmap
     * takes fewer bytes than the id list. Trigrams therefore stay as sorted lists.
     */
    private static boolean shouldUseBitmap(long gram, int postingCount, int size, boolean compactIds) {
        if (DISABLE_DENSE_BITMAPS || size < 1024 || postingCount <= 2 || (gram >>> 48) >= 3 || postingCount >= 0x20000000) {
            return false;
        }
        if (compactIds && postingCount == 2) {
            return false;
        }
        long bitmapBytes = bitmapWordCount(size) * 8L;
        long listBytes = (long) postingCount * (compactIds ? 2 : 4);
        return bitmapBytes < listBytes;
    }

    /**
     * True only for tag 10 with bit 61 clear, which separates bitmaps from single inline ids
     * sharing tag 10.
     */
    private static boolean isBitmapDescriptor(long descriptor) {
        return descriptor < 0L && (descriptor >>> 62) == 2L && (descriptor & (1L << 61)) == 0L;
    }

    /**
     * Words needed for one bit per entry, rounded up: 1000 entries need 16 words. Long arithmetic
     * keeps the rounding from overflowing near Integer.MAX_VALUE.
     */
    private static int bitmapWordCount(int size) {
        return (int) (((long) size + 63L) >>> 6);
    }

    /**
     * Finds the zero-based index-th set bit of a bitmap: whole words are skipped by their bit
     * count, then the lowest bits of the chosen word are cleared index times. With words 0b1011
     * and 0b1, index 3 skips the 3 bits of word 0 and returns 64.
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
            while (index-- > 0) {
                word &= word - 1L;
            }
            return (wordIndex << 6) + Long.numberOfTrailingZeros(word);
        }
        throw new IndexOutOfBoundsException("Bitmap posting index out of range");
    }

    /**
     * Records every 1-, 2- and 3-character substring starting at each position of key under entry,
     * adding each gram once per key via the per-entry table or the shared map. The layout, length
     * << 48 then characters at bits 32, 16 and 0, equals encodeGram, so query lookups find these
     * keys. A key of n characters yields at most 3n grams.
     */
    private static void addGrams(
            Long2ObjectOpenHashMap<IntArrayList> postings,
            Long2IntOpenHashMap seenAtEntry,
            LocalGramDeduper localDeduper,
            String key,
            int entry,
            boolean useLocalDeduper
    ) {
        int keyLength = key.length();
        if (useLocalDeduper) {
            localDeduper.beginEntry(entry, keyLength);
            for (int start = 0; start < keyLength; start++) {
                long first = key.charAt(start);
                addLocalGram(postings, localDeduper, first << 32 | 1L << 48, entry);
                if (start + 1 < keyLength) {
                    long second = key.charAt(start + 1);
                    long pair = first << 32 | second << 16 | 2L << 48;
                    addLocalGram(postings, localDeduper, pair, entry);
                    if (start + 2 < keyLength) {
                        long third = key.charAt(start + 2);
                        long triple = first << 32 | second << 16 | third | 3L << 48;
                        addLocalGram(postings, localDeduper, triple, entry);
                    }
                }
            }
        } else {
            // Long keys: seenAtEntry remembers the last entry that added each gram, so a gram
            // repeated within this key is skipped while later entries still add it.
            for (int start = 0; start < keyLength; start++) {
                long first = key.charAt(start);
                addOverflowGram(postings, seenAtEntry, first << 32 | 1L << 48, entry);
                if (start + 1 < keyLength) {
                    long second = key.charAt(start + 1);
                    long pair = first << 32 | second << 16 | 2L << 48;
                    addOverflowGram(postings, seenAtEntry, pair, entry);
                    if (start + 2 < keyLength) {
                        long third = key.charAt(start + 2);
                        long triple = first << 32 | second << 16 | third | 3L << 48;
                        addOverflowGram(postings, seenAtEntry, triple, entry);
                    }
                }
            }
        }
    }

    /**
     * Appends entry to the gram's list the first time the gram appears within the current key.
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
     * Skips a gram whose last recorded entry is this one; as entries arrive in increasing order,
     * this keeps each id once per list.
     */
    private static void addOverflowGram(Long2ObjectOpenHashMap<IntArrayList> postings, Long2IntOpenHashMap seenAtEntry, long gram, int entry) {
        if (seenAtEntry.get(gram) == entry) {
            return;
        }

        IntArrayList list = postings.get(gram);
        if (list == null) {
            list = new IntArrayList();
            postings.put(gram, list);
        }
        list.add(entry);
        seenAtEntry.put(gram, entry);
    }

    /**
     * Open-addressing hash set of the grams already seen in the current key, reused across keys
     * without clearing. Each slot is stamped with entry + 1 and slots carrying any other stamp
     * count as empty, so starting a new key costs nothing beyond a possible resize.
     */
    private static final class LocalGramDeduper {
        private static final long MAX_TABLE_CAPACITY = 1L << 20;

        private long[] grams = new long[16];
        private int[] entries = new int[16];
        private int currentEntry;
        private int hashShift = 60;

        /**
         * Accepts keys whose 6-slots-per-character table fits within MAX_TABLE_CAPACITY, up to
         * 174762 characters.
         */
        private static boolean canHandle(int keyLength) {
            return Math.max(16L, (long) keyLength * 6L) <= MAX_TABLE_CAPACITY;
        }

        private void beginEntry(int entry, int keyLength) {
            // Adding 1 keeps stamps distinct from 0, the value of fresh slots, so entry 0 does not
            // see them as occupied.
            int stamp = entry + 1;
            if (currentEntry == stamp) {
                return;
            }

            currentEntry = stamp;
            // Six slots per character keeps the table at most half full, since a key yields at
            // most three grams per character. A 10-character key needs 60 slots, rounded up to 64.
            long required = Math.max(16L, (long) keyLength * 6L);
            int capacity = 16;
            while (capacity < required && capacity < MAX_TABLE_CAPACITY) {
                capacity <<= 1;
            }
            // The table only grows; a shorter key keeps the larger table and its hash shift. A new
            // table starts with every stamp 0, which matches no entry.
            if (capacity > grams.length) {
                grams = new long[capacity];
                entries = new int[capacity];
                // For 64 slots the shift is 58, leaving the top 6 bits of the product as the slot
                // index.
                hashShift = 64 - Integer.numberOfTrailingZeros(capacity);
            }
        }

        private boolean add(long gram) {
            int stamp = currentEntry;
            // The multiply mixes the gram bits, and the top log2(capacity) bits of the product
            // pick the starting slot.
            int slot = (int) (gram * 0x9E3779B97F4A7C15L >>> hashShift);
            // Linear probing over slots stamped for this key; the first slot with another stamp is
            // free, and a half-empty table ensures one exists.
            while (entries[slot] == stamp) {
                if (grams[slot] == gram) {
                    return false;
                }
                slot = (slot + 1) & (grams.length - 1);
            }
            grams[slot] = gram;
            entries[slot] = stamp;
            return true;
        }
    }

    /**
     * Presizes the gram maps to size divided by the jeirewired.gramMapCapacityDivisor property
     * (default 2, at least 1), clamped to 16..1048576; 10000 entries give 5000.
     */
    private static int initialCapacity(int size) {
        int divisor = Math.max(1, Integer.getInteger("jeirewired.gramMapCapacityDivisor", 2));
        return Math.max(16, Math.min(0x100000, size / divisor));
    }

    /**
     * Compacts in place the candidates whose key contains query, keeping their ascending order,
     * and returns how many remain.
     */
    private int filterCandidates(String query, int[] candidates, int count) {
        int matches = 0;
        for (int i = 0; i < count; i++) {
            int candidate = candidates[i];
            if (keys[candidate].contains(query)) {
                candidates[matches++] = candidate;
            }
        }
        return matches;
    }

    /**
     * Adds the values for candidateCount ids to target, reading ids from the short-query
     * descriptor when it is non-zero and otherwise from the candidates array. A zero descriptor
     * with count 0 adds nothing.
     */
    private void addCandidates(Set<T> target, int[] candidates, long compactDescriptor, int candidateCount) {
        if (compactDescriptor != 0L) {
            if (isBitmapDescriptor(compactDescriptor)) {
                int offset = postingOffset(compactDescriptor);
                int added = 0;
                // Bits are enumerated lowest first, and added stops the walk once the expected
                // number of ids has been read.
                for (int wordIndex = 0; wordIndex < bitmapWordCount(size) && added < candidateCount; wordIndex++) {
                    for (long word = bitmapPostings[offset + wordIndex]; word != 0L && added < candidateCount; word &= word - 1L, added++) {
                        int entry = (wordIndex << 6) + Long.numberOfTrailingZeros(word);
                        addValue(target, values[entry]);
                    }
                }
                return;
            }
            for (int i = 0; i < candidateCount; i++) {
                addValue(target, values[postingEntryAt(compactDescriptor, i)]);
            }
        } else {
            for (int i = 0; i < candidateCount; i++) {
                addValue(target, values[candidates[i]]);
            }
        }
    }

    /**
     * Packs the length into bits 48 and up and the characters into 16-bit fields from bit 32
     * downward: "abc" becomes 3 << 48 | 'a' << 32 | 'b' << 16 | 'c'. Callers pass one to three
     * characters.
     */
    private static long encodeGram(String value, int start, int length) {
        long result = ((long) length) << 48;
        for (int offset = 0; offset < length; offset++) {
            result |= ((long) value.charAt(start + offset)) << ((2 - offset) * 16);
        }
        return result;
    }

    /**
     * Linear search; the list holds at most one entry per trigram of the query.
     */
    private static boolean contains(long[] values, int size, long target) {
        for (int i = 0; i < size; i++) {
            if (values[i] == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-thread buffers for candidateEntries, grown on demand and never shrunk, so repeated
     * queries on one thread allocate only when a longer query or posting list appears.
     */
    private static final class QueryScratch {
        private long[] seenGrams = new long[0];
        private long[] postingDescriptors = new long[0];
        private int[] firstBuffer = new int[0];
        private int[] secondBuffer = new int[0];

        /**
         * Grows the gram and descriptor arrays together, so both hold at least requiredGrams
         * slots.
         */
        private void begin(int requiredGrams) {
            if (seenGrams.length < requiredGrams) {
                seenGrams = new long[requiredGrams];
                postingDescriptors = new long[requiredGrams];
            }
        }

        private int[] ensureFirstBuffer(int requiredSize) {
            if (firstBuffer.length < requiredSize) {
                firstBuffer = new int[requiredSize];
            }
            return firstBuffer;
        }

        private int[] ensureSecondBuffer(int requiredSize) {
            if (secondBuffer.length < requiredSize) {
                secondBuffer = new int[requiredSize];
            }
            return secondBuffer;
        }

        /**
         * Zeros the descriptors written by the query that just finished.
         */
        private void end(int usedPostings) {
            Arrays.fill(postingDescriptors, 0, usedPostings, 0L);
        }
    }

    /**
     * Identity-based set: two distinct but equal values are both kept.
     */
    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Casts an element of the Object[] value storage to T; erasure means no check happens at
     * runtime here.
     */
    @SuppressWarnings("unchecked")
    private static <T> void addValue(Set<T> target, Object value) {
        target.add((T) value);
    }

    /**
     * Read-only collection view over matched entry ids that resolves values while iterating, so no
     * set is built. It reads either the candidates array from a long query or, for a short query,
     * the descriptor itself, and size reports candidateCount without iterating.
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
                // One-id lookahead: -1 means no id is pending, so repeated hasNext calls do not
                // advance.
                private int nextIndex = -1;
                private int bitmapWordIndex;
                // For a bitmap, the word being consumed; bits are cleared as their ids are taken.
                private long bitmapWord = isBitmapDescriptor(compactDescriptor)
                        ? bitmapPostings[postingOffset(compactDescriptor)]
                        : 0L;

                @Override
                public boolean hasNext() {
                    if (nextIndex >= 0) {
                        return true;
                    }
                    if (isBitmapDescriptor(compactDescriptor)) {
                        // Skips empty words until one with a set bit is found or the last word of
                        // this gram's slice is reached.
                        while (bitmapWord == 0L && bitmapWordIndex + 1 < bitmapWordCount(size)) {
                            bitmapWord = bitmapPostings[postingOffset(compactDescriptor) + (++bitmapWordIndex)];
                        }
                        if (bitmapWord == 0L) {
                            return false;
                        }
                        // The lowest remaining bit becomes the pending id and is then cleared from
                        // the word.
                        nextIndex = (bitmapWordIndex << 6) + Long.numberOfTrailingZeros(bitmapWord);
                        bitmapWord &= bitmapWord - 1L;
                        return true;
                    }
                    if (index < candidateCount) {
                        // For a short query the id comes from the inline or list descriptor;
                        // otherwise from the candidates array.
                        nextIndex = compactDescriptor != 0L
                                ? postingEntryAt(compactDescriptor, index++)
                                : candidates[index++];
                        return true;
                    }
                    return false;
                }

                @Override
                public T next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    // Clears the lookahead so the next hasNext fetches a new id.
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
