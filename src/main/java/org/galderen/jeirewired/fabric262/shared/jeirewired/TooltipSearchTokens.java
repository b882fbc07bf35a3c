/*
 * Splits tooltip lines into a set of lowercase, space-separated words for search. extract strips
 * formatting codes where they appear and lowercases each line. It then passes the line to
 * addWords, which uses a thread-local WordPool when a Batch is open and splits the text directly
 * otherwise. The pool caches whole-line splits, shares equal word strings across calls, and turns
 * each cache off once it hits too rarely. Callers open a pool with beginBatch in
 * try-with-resources; closing the Batch puts back the pool the thread had before, so batches can
 * nest.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mezz.jei.common.util.StringUtil;
import mezz.jei.common.util.Translator;

import net.minecraft.network.chat.FormattedText;

public final class TooltipSearchTokens {
    /**
     * Holds the pool installed by the innermost open Batch on this thread; null when no Batch has
     * installed one.
     */
    private static final ThreadLocal<WordPool> WORDS = new ThreadLocal<>();

    private TooltipSearchTokens() {
    }

    public static Set<String> extract(List<? extends FormattedText> lines) {
        WordPool pool = WORDS.get();
        Set<String> words = new ObjectOpenHashSet<>(pool == null ? 16 : 8);
        for (FormattedText line : lines) {
            String text = line.getString();
            // 167 is the section sign that starts a chat formatting code
            if (text == null || text.indexOf(167) >= 0) {
                text = StringUtil.removeChatFormatting(text);
            }
            addWords(words, Translator.toLowercaseWithLocale(text), pool);
        }
        return words;
    }

    static void addWords(Set<String> words, String text) {
        // Skips the formatting strip and lowercasing that extract does, and uses the current
        // thread's pool, if any.
        addWords(words, text, WORDS.get());
    }

    private static void addWords(Set<String> words, String text, WordPool pool) {
        // addLine returns false when the line cache is off or the line is too long; the words are
        // then split directly, still sharing token strings through the pool.
        if (pool == null || !pool.addLine(words, text)) {
            splitWords(words, text, pool);
        }
    }

    private static void splitWords(Set<String> words, String text, WordPool pool) {
        int end = text.length();
        // Empty text yields one empty word, while text of only spaces yields none because trailing
        // spaces are trimmed first.
        if (end == 0) {
            words.add("");
            return;
        }
        while (end > 0 && text.charAt(end - 1) == ' ') {
            end--;
        }
        if (end == 0) {
            return;
        }
        int start = 0;
        // Each space ends a word, so leading or doubled spaces add an empty string; for example "a
        // b" gives "a", "" and "b".
        for (int i = 0; i < end; i++) {
            if (text.charAt(i) == ' ') {
                words.add(token(pool, text, start, i));
                start = i + 1;
            }
        }
        words.add(token(pool, text, start, end));
    }

    private static String token(WordPool pool, String text, int start, int end) {
        return pool == null ? text.substring(start, end) : pool.token(text, start, end);
    }

    public static Batch beginBatch() {
        // Remembers the current pool before replacing it; with the system property set, no new
        // pool is installed and the earlier one, if any, stays in use.
        WordPool previous = WORDS.get();
        if (!Boolean.getBoolean("jeirewired.disableTooltipWordPool")) {
            WORDS.set(new WordPool());
        }
        return new Batch(previous);
    }

    /**
     * Restores the thread's earlier pool when closed, so a nested batch does not leave its own
     * pool behind.
     */
    public static final class Batch implements AutoCloseable {
        private final WordPool previous;

        private Batch(WordPool previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // With no earlier pool the slot is removed, leaving the thread as it was before the
            // first batch.
            if (previous == null) {
                WORDS.remove();
            } else {
                WORDS.set(previous);
            }
        }
    }

    private static final class WordPool {
        private final HashMap<String, String> tokens = new HashMap<>();
        private final HashMap<String, String[]> lines = new HashMap<>();
        private final Slice probe = new Slice();
        /**
         * These counters only grow, so the hit-rate check covers the whole life of the pool.
         */
        private int lineLookups;
        private int lineHits;
        private boolean linesDisabled;
        private int lookups;
        private int hits;
        private boolean disabled;

        boolean addLine(Set<String> words, String text) {
            // Lines over 256 characters, and a cache that has turned itself off, fall back to
            // splitting; returning false tells the caller to do that.
            if (linesDisabled || text.length() > 256) {
                return false;
            }
            lineLookups++;
            String[] cached = lines.get(text);
            if (cached != null) {
                lineHits++;
                for (String word : cached) {
                    words.add(word);
                }
                return true;
            }
            // Stop caching lines once the hit rate stays too low to pay off
            if (lineLookups >= 512 && lineHits < lineLookups / 4) {
                // For example, after 512 lookups with 100 hits, 100 is below 512 / 4 = 128, so the
                // cache is dropped for the rest of this pool's life.
                linesDisabled = true;
                lines.clear();
                return false;
            }
            Set<String> captured = new ObjectOpenHashSet<>(8);
            // The split runs with this pool, so its words also go through token and share strings
            // with other lines.
            splitWords(captured, text, this);
            // At 512 entries the whole map is cleared rather than evicting single lines, which
            // keeps memory bounded.
            if (lines.size() == 512) {
                lines.clear();
            }
            // The array stores the deduplicated words, so a later hit adds them without splitting
            // again.
            lines.put(text, captured.toArray(String[]::new));
            words.addAll(captured);
            return true;
        }

        String token(String text, int start, int end) {
            // Words over 128 characters, or any word once sharing is off, get a fresh substring
            // and are not counted.
            if (disabled || end - start > 128) {
                return text.substring(start, end);
            }
            probe.set(text, start, end);
            // On a hit the pooled String is returned and no substring is made.
            String cached = tokens.get(probe);
            lookups++;
            if (cached != null) {
                hits++;
                return cached;
            }

            String value = text.substring(start, end);
            // Same rule as the line cache: at 512 or more lookups, fewer than a quarter hits turns
            // sharing off, and the value just made is still returned.
            if (lookups >= 512 && hits < lookups / 4) {
                disabled = true;
                tokens.clear();
                return value;
            }
            // Cleared wholesale at 1024 entries; key and value are the same String, so later hits
            // hand back that instance.
            if (tokens.size() == 1024) {
                tokens.clear();
            }
            tokens.put(value, value);
            return value;
        }
    }

    /**
     * A substring view that hashes like String, so it can probe a String-keyed map without allocating.
     */
    private static final class Slice {
        private String text;
        private int start;
        private int end;
        private int hash;

        void set(String text, int start, int end) {
            this.text = text;
            this.start = start;
            this.end = end;

            int hash = 0;
            // Same formula as String.hashCode, so a Slice over "ab" hashes like the String "ab".
            for (int i = start; i < end; i++) {
                hash = 31 * hash + text.charAt(i);
            }
            this.hash = hash;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            // Compares only against Strings; the map lookup calls this probe's equals with each
            // stored key of matching hash, so the region comparison decides a hit.
            return other instanceof String value
                    && value.length() == end - start
                    && text.regionMatches(start, value, 0, value.length());
        }
    }
}
