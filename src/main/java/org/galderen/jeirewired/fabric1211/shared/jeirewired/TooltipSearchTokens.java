/*
 * Turns lines of tooltip text into a set of lower-cased, space-separated search words. extract
 * strips formatting codes when present, lowercases each line and passes it to addWords. addWords
 * first asks the current thread's WordPool for a cached split of the whole line, and otherwise
 * splits the line itself while asking the pool for shared token strings. A pool exists only
 * between beginBatch and the matching Batch.close on the same thread, so outside a batch every
 * word is a fresh substring.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mezz.jei.common.util.StringUtil;
import mezz.jei.common.util.Translator;

import net.minecraft.class_5348;

public final class TooltipSearchTokens {
    /**
     * Holds the pool of the batch open on this thread. It is null when no batch is open, or when
     * the disable property kept beginBatch from installing one.
     */
    private static final ThreadLocal<WordPool> WORDS = new ThreadLocal<>();

    private TooltipSearchTokens() {
    }

    public static Set<String> extract(List<? extends class_5348> lines) {
        WordPool pool = WORDS.get();
        Set<String> words = new ObjectOpenHashSet<>(pool == null ? 16 : 8);
        for (class_5348 line : lines) {
            String text = line.getString();
            // 167 is the section sign that starts a chat formatting code
            if (text == null || text.indexOf(167) >= 0) {
                text = StringUtil.removeChatFormatting(text);
            }
            addWords(words, Translator.toLowercaseWithLocale(text), pool);
        }
        return words;
    }

    /**
     * Adds the words of text exactly as given, with no stripping or lowercasing, using whichever
     * pool the thread's batch holds.
     */
    static void addWords(Set<String> words, String text) {
        addWords(words, text, WORDS.get());
    }

    private static void addWords(Set<String> words, String text, WordPool pool) {
        // True means the pool handled the whole line, either from its cache or by splitting and
        // caching it. False means the line is over 256 characters or line caching is off, so the
        // split happens here with token pooling only.
        if (pool != null && pool.addLine(words, text)) {
            return;
        }
        splitWords(words, text, pool);
    }

    /**
     * Splits on single spaces after trimming trailing spaces. For "a  b " the end moves to 4,
     * giving "a", "" from between the two spaces, and "b". Empty text adds the empty string, while
     * text made only of spaces adds nothing.
     */
    private static void splitWords(Set<String> words, String text, WordPool pool) {
        int end = text.length();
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

    /**
     * Installs a fresh pool unless the jeirewired.disableTooltipWordPool property is true; in that
     * case any previous pool stays active. The returned Batch restores the prior pool, so nested
     * batches unwind correctly when used with try-with-resources.
     */
    public static Batch beginBatch() {
        WordPool previous = WORDS.get();
        if (!Boolean.getBoolean("jeirewired.disableTooltipWordPool")) {
            WORDS.set(new WordPool());
        }
        return new Batch(previous);
    }

    public static final class Batch implements AutoCloseable {
        private final WordPool previous;

        private Batch(WordPool previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (this.previous == null) {
                WORDS.remove();
            } else {
                WORDS.set(this.previous);
            }
        }
    }

    /**
     * Per-batch cache with two layers: whole lines mapped to their word arrays, and individual
     * tokens of up to 128 characters interned so that equal words share one String. Each layer
     * turns itself off on a miss once it has had 512 lookups with fewer than a quarter of them
     * hits.
     */
    private static final class WordPool {
        private static final int CAPACITY = 1024;
        private static final int MAX_TOKEN_LENGTH = 128;
        private static final int MAX_LINE_LENGTH = 256;
        private static final int PROBE = 512;
        private static final int LINE_CAPACITY = 512;
        private final HashMap<String, String> tokens = new HashMap<>();
        private final HashMap<String, String[]> lines = new HashMap<>();
        /**
         * Reused lookup key, so a token lookup makes no substring unless it misses.
         */
        private final Slice probe = new Slice();
        private int lineLookups;
        private int lineHits;
        private boolean linesDisabled;
        private int lookups;
        private int hits;
        private boolean disabled;

        boolean addLine(Set<String> words, String text) {
            if (this.linesDisabled || text.length() > MAX_LINE_LENGTH) {
                return false;
            }
            this.lineLookups++;
            String[] cached = this.lines.get(text);
            if (cached != null) {
                this.lineHits++;
                for (String word : cached) {
                    words.add(word);
                }
                return true;
            }
            // Checked only on a miss. With 100 hits out of 512 lookups, 100 < 128, so line caching
            // stops for the rest of the batch and its map is freed.
            if (this.lineLookups >= PROBE && this.lineHits < this.lineLookups / 4) {
                this.linesDisabled = true;
                this.lines.clear();
                return false;
            }
            // The split goes into its own set so the cached array holds exactly this line's
            // deduplicated words, which are then merged into the caller's set.
            Set<String> captured = new ObjectOpenHashSet<>(8);
            splitWords(captured, text, this);
            if (this.lines.size() == LINE_CAPACITY) {
                this.lines.clear();
            }
            this.lines.put(text, captured.toArray(String[]::new));
            words.addAll(captured);
            return true;
        }

        String token(String text, int start, int end) {
            if (this.disabled || end - start > MAX_TOKEN_LENGTH) {
                return text.substring(start, end);
            }
            // HashMap calls the probe's equals against the stored Strings, and Slice hashes like
            // String. This finds the cached String without allocating.
            this.probe.set(text, start, end);
            String cached = this.tokens.get(this.probe);
            this.lookups++;
            if (cached != null) {
                this.hits++;
                return cached;
            }
            String value = text.substring(start, end);
            if (this.lookups >= PROBE && this.hits < this.lookups / 4) {
                this.disabled = true;
                this.tokens.clear();
                return value;
            }
            if (this.tokens.size() == CAPACITY) {
                this.tokens.clear();
            }
            this.tokens.put(value, value);
            return value;
        }
    }

    /**
     * Mutable view of text[start, end) that uses String.hashCode's 31-based formula, so it lands
     * in the same bucket as the equal String. For "ab" the hash is 31*97+98 = 3105.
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
            for (int i = start; i < end; i++) {
                hash = 31 * hash + text.charAt(i);
            }
            this.hash = hash;
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof String value
                    && value.length() == this.end - this.start
                    && this.text.regionMatches(this.start, value, 0, value.length());
        }
    }
}
