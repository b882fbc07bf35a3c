/*
 * Splits lowercased, formatting-free tooltip text into a set of space-separated words for search.
 * extract is the entry point, and each line goes through addWords. addWords first tries the line
 * cache of a per-thread WordPool and otherwise falls back to splitWords, whose substrings token
 * may swap for an equal String it has already seen. A pool exists only between beginBatch and the
 * close of the Batch it returns, and it is held in a ThreadLocal, so outside a batch every call
 * allocates fresh substrings with no caching. Batches nest: close puts back whatever pool was
 * installed before.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mezz.jei.common.util.StringUtil;
import mezz.jei.common.util.Translator;

import net.minecraft.class_5348;

public final class TooltipSearchTokens {
    /**
     * Pool for the current batch on this thread; null outside any batch, or when the disabling
     * property kept beginBatch from installing one.
     */
    private static final ThreadLocal<WordPool> WORDS = new ThreadLocal<>();

    private TooltipSearchTokens() {
    }

    public static Set<String> extract(List<? extends class_5348> lines) {
        WordPool pool = WORDS.get();
        Set<String> words = new ObjectOpenHashSet<>(pool == null ? 16 : 8);
        for (class_5348 line : lines) {
            String text = line.getString();
            // Formatting is stripped only when the text is null or holds a section sign, the
            // marker of legacy formatting codes; all other text skips that scan and copy.
            if (text == null || text.indexOf('\u00A7') >= 0) {
                text = StringUtil.removeChatFormatting(text);
            }
            // Lowercasing happens before splitting, so cached lines and tokens are keyed by the
            // lowercased text.
            addWords(words, Translator.toLowercaseWithLocale(text), pool);
        }
        return words;
    }

    /**
     * Adds words from the text exactly as given, with no formatting removal or lowercasing, using
     * whatever pool the calling thread currently has.
     */
    static void addWords(Set<String> words, String text) {
        addWords(words, text, WORDS.get());
    }

    private static void addWords(Set<String> words, String text, WordPool pool) {
        // A true result from addLine means the words were already added, either from the cache or
        // freshly split; false sends the text to a plain split.
        if (pool != null && pool.addLine(words, text)) {
            return;
        }
        splitWords(words, text, pool);
    }

    /**
     * Splits on single spaces only: trailing spaces are dropped, but leading or repeated spaces
     * yield empty words. For "iron  ingot " end trims from 12 to 11, the space at 4 gives "iron",
     * the space at 5 gives "", and the tail gives "ingot".
     */
    private static void splitWords(Set<String> words, String text, WordPool pool) {
        int end = text.length();
        // Empty text still contributes one word, the empty string, while text made only of spaces
        // contributes none.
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
            if (text.charAt(i) != ' ') {
                continue;
            }
            words.add(token(pool, text, start, i));
            start = i + 1;
        }
        // The last word runs to the trimmed end, so it is never empty: the character just before
        // end is not a space, and start is at most end - 1.
        words.add(token(pool, text, start, end));
    }

    private static String token(WordPool pool, String text, int start, int end) {
        return pool == null ? text.substring(start, end) : pool.token(text, start, end);
    }

    /**
     * Installs a fresh pool for this thread and returns a handle whose close restores the previous
     * pool, for example through try-with-resources. With the system property
     * jeirewired.disableTooltipWordPool set to true nothing is installed, and close only restores
     * what was already there.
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
            // For the outermost batch the ThreadLocal entry is removed instead of being set to
            // null.
            if (this.previous == null) {
                WORDS.remove();
            } else {
                WORDS.set(this.previous);
            }
        }
    }

    /**
     * Per-batch caches on two levels: whole lines mapped to their word arrays, and token strings
     * mapped to one shared instance. Each level counts its own lookups and hits, and turns itself
     * off for the rest of the batch once reuse proves low.
     */
    private static final class WordPool {
        private final HashMap<String, String> tokens = new HashMap<>();
        private final HashMap<String, String[]> lines = new HashMap<>();
        private final Slice probe = new Slice();
        private int lineLookups;
        private int lineHits;
        private boolean linesDisabled;
        private int lookups;
        private int hits;
        private boolean disabled;

        boolean addLine(Set<String> words, String text) {
            // Lines longer than 256 characters bypass the line cache and are split directly.
            if (this.linesDisabled || text.length() > 256) {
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
            // Checked only on a miss. From 512 lookups on, fewer than a quarter hits disables and
            // clears the line cache for this pool; with 512 lookups and 127 hits, 127 < 128 turns
            // it off.
            if (this.lineLookups >= 512 && this.lineHits < this.lineLookups / 4) {
                this.linesDisabled = true;
                this.lines.clear();
                return false;
            }
            Set<String> captured = new ObjectOpenHashSet<>(8);
            // Splitting with this pool also sends each word through token, so the cached arrays
            // hold the shared strings.
            TooltipSearchTokens.splitWords(captured, text, this);
            // Once the map reaches 512 entries it is emptied completely before the insert; single
            // lines are never evicted.
            if (this.lines.size() == 512) {
                this.lines.clear();
            }
            this.lines.put(text, captured.toArray(String[]::new));
            words.addAll(captured);
            return true;
        }

        String token(String text, int start, int end) {
            // Tokens longer than 128 characters, and every token once the pool is disabled, are
            // copied without touching the map or the counters.
            if (this.disabled || end - start > 128) {
                return text.substring(start, end);
            }
            // The reused probe lets the map be searched by a range of the text, so only a miss
            // allocates the substring.
            this.probe.set(text, start, end);
            String cached = this.tokens.get(this.probe);
            this.lookups++;
            if (cached != null) {
                this.hits++;
                return cached;
            }
            String value = text.substring(start, end);
            // Same low-reuse rule as for lines: from 512 lookups on, hits under a quarter disable
            // and clear the token map. Otherwise a map holding 1024 entries is cleared, and the
            // new token is then stored as its own canonical copy.
            if (this.lookups >= 512 && this.hits < this.lookups / 4) {
                this.disabled = true;
                this.tokens.clear();
            } else {
                if (this.tokens.size() == 1024) {
                    this.tokens.clear();
                }
                this.tokens.put(value, value);
            }
            return value;
        }
    }

    // Lets a substring be looked up in the token map without allocating it first.
    private static final class Slice {
        private String text;
        private int start;
        private int end;
        private int hash;

        /**
         * Computes the value String.hashCode would give for the substring, so the probe lands in
         * the bucket of an equal String key.
         */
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

        /**
         * HashMap.get calls equals on its argument, here the probe, so it is enough to match
         * String keys of the same length with the same characters in the range.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof String value
                    && value.length() == this.end - this.start
                    && this.text.regionMatches(this.start, value, 0, value.length());
        }
    }
}
