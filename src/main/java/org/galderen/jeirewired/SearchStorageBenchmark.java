/*
 * Times two ways of gathering every element of a search storage over N synthetic strings: copying
 * a raw value array into an identity set, and reading the storage's all-elements collection into
 * one. run builds the data, warms both paths up, times nine interleaved rounds plus a bare storage
 * read, checks that the storage returns exactly the inserted strings, and logs medians.
 */
package org.galderen.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mezz.jei.api.search.ISearchStorage;

import org.galderen.quantified.api.QuantifiedAPI;
import org.galderen.shared.jeirewired.BakedGramSearchStorage;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SearchStorageBenchmark {
    private static final Logger LOGGER = LogManager.getLogger("JEI Rewired");
    /**
     * Odd, so medianMillis picks a true middle value: index 4 of nine sorted timings.
     */
    private static final int RUNS = 9;
    /**
     * Written by the bare storage read so its result escapes and the JIT cannot drop the call as
     * dead code.
     */
    private static volatile Object sink;

    private SearchStorageBenchmark() {
    }

    public static void main(String[] arguments) {
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "1.0.0");
        // Defaults to 250,000 entries; a non-numeric first argument makes parseInt throw
        // NumberFormatException.
        int entries = arguments.length == 0 ? 250_000 : Integer.parseInt(arguments[0]);
        run(entries);
    }

    private static void run(int entries) {
        String[] keys = new String[entries];
        Object[] values = new Object[entries];
        Set<String> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int index = 0; index < entries; index++) {
            String value = "item_" + index;
            keys[index] = value;
            values[index] = value;
            unique.add(value);
        }

        ISearchStorage<String> storage = BakedGramSearchStorage.build(keys, values, entries);
        for (int warmup = 0; warmup < 3; warmup++) {
            legacyAllElements(values, entries);
            readAllElements(storage);
        }
        List<Long> legacy = new ArrayList<>(RUNS);
        List<Long> indexed = new ArrayList<>(RUNS);
        List<Long> storageReads = new ArrayList<>(RUNS);
        for (int run = 0; run < RUNS; run++) {
            // Alternating which path goes first each round keeps either from always running on
            // state left by the other.
            if ((run & 1) == 0) {
                legacy.add(measure(() -> legacyAllElements(values, entries)));
                indexed.add(measure(() -> readAllElements(storage)));
            } else {
                indexed.add(measure(() -> readAllElements(storage)));
                legacy.add(measure(() -> legacyAllElements(values, entries)));
            }
            storageReads.add(measure(() -> storage.getAllElements(result -> sink = result)));
        }

        Set<String> result = readAllElements(storage);
        // Both sets compare by identity, so equals passes only if the storage hands back the very
        // same N freshly built string objects.
        if (!result.equals(unique)) {
            throw new IllegalStateException("all-elements result mismatch: expected=" + unique.size()
                    + " actual=" + result.size());
        }
        double legacyMedian = medianMillis(legacy);
        double indexedMedian = medianMillis(indexed);
        // Percentage saved relative to the array path, e.g. 10 ms against 4 ms gives 60; a zero
        // array median reports 0 instead of dividing by zero.
        double reduction = legacyMedian == 0.0D
                ? 0.0D
                : ((legacyMedian - indexedMedian) * 100.0D / legacyMedian);
        LOGGER.info(
                "JEI Rewired all-elements bench: entries={} legacyMedian={}ms indexedMedian={}ms change={}% correctness=passed",
                entries,
                format(legacyMedian),
                format(indexedMedian),
                format(reduction));
        LOGGER.info(
                "JEI Rewired cached storage-read bench: entries={} median={}ms (consumer copy excluded)",
                entries,
                format(medianMillis(storageReads)));
    }

    private static long measure(Runnable work) {
        long started = System.nanoTime();
        work.run();
        return System.nanoTime() - started;
    }

    private static Set<String> legacyAllElements(Object[] values, int size) {
        Set<String> result = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int index = 0; index < size; index++) {
            result.add((String) values[index]);
        }
        return result;
    }

    private static Set<String> readAllElements(ISearchStorage<String> storage) {
        List<Collection<String>> collections = new ArrayList<>(1);
        // Collects whatever collections the storage passes to the consumer; only the first is
        // used, and get(0) throws if none arrive.
        storage.getAllElements(collections::add);
        Set<String> result = Collections.newSetFromMap(new IdentityHashMap<>());
        result.addAll(collections.get(0));
        return result;
    }

    private static double medianMillis(List<Long> nanos) {
        List<Long> sorted = new ArrayList<>(nanos);
        Collections.sort(sorted);
        // Takes element size/2 and converts nanoseconds to milliseconds; an empty list would
        // throw.
        return sorted.get(sorted.size() / 2) / 1_000_000.0D;
    }

    private static String format(double value) {
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
