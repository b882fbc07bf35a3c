/*
 * Turns tooltip lines into a set of lowercase words split on spaces, first stripping chat
 * formatting from any line that contains char 167. Between beginBatch and Batch.close, the current
 * thread holds a WordPool that caches the words of each whole line and reuses one String instance
 * per distinct token. Each of the pool's two caches turns itself off once it has seen 512 or more
 * lookups with fewer than a quarter of them hits. With no batch open, every word is a plain
 * substring.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mezz.jei.common.util.StringUtil;
import mezz.jei.common.util.Translator;

import net.minecraft.class_5348;

public final class TooltipSearchTokens {
    private static final ThreadLocal<WordPool> WORDS = new ThreadLocal<>();

    private TooltipSearchTokens() {
    }

    public static Set<String> extract(List<? extends class_5348> lines) {
        WordPool pool = WORDS.get();
        Set<String> words = new ObjectOpenHashSet<>(pool == null ? 16 : 8);

        for (class_5348 line : lines) {
            String value = line.getString();
            if (value == null || value.indexOf((char) 167) >= 0) {
                value = StringUtil.removeChatFormatting(value);
            }

            String normalized = Translator.toLowercaseWithLocale(value);
            addWords(words, normalized, pool);
        }

        return words;
    }

    /**
     * Package-private entry point that uses whatever pool the calling thread has; without an open
     * batch it splits with plain substrings.
     */
    static void addWords(Set<String> words, String text) {
        addWords(words, text, WORDS.get());
    }

    private static void addWords(Set<String> words, String text, WordPool pool) {
        // Falls back to a direct split when there is no pool, when the line cache is off, or when
        // the line is longer than 256 chars.
        if (pool == null || !pool.addLine(words, text)) {
            splitWords(words, text, pool);
        }
    }

    /**
     * A fully empty text adds the empty string as a word, but text made only of spaces adds
     * nothing. Trailing spaces are dropped, while leading or doubled spaces yield empty words: "a
     * b " trims to "a  b" and gives {"a", "", "b"}.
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
     * Use in try-with-resources. The previous pool is captured so batches can nest. When the
     * jeirewired.disableTooltipWordPool property is true, no pool is installed and the previous
     * one stays in effect.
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
            // remove clears the thread's entry rather than leaving a null value stored.
            if (previous == null) {
                WORDS.remove();
            } else {
                WORDS.set(previous);
            }
        }
    }

    /**
     * Holds per-thread state with no locking, so only the owning thread may touch it. tokens maps
     * each word to itself for reuse, and lines maps a line's full text to its split words.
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

        /**
         * Returns true once it has added the line's words itself, from the cache or from a fresh
         * split.
         */
        boolean addLine(Set<String> words, String text) {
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

            // Checked only on a miss. For example, 512 lookups with 127 hits turns the line cache
            // off for this pool's lifetime and empties it.
            if (lineLookups >= 512 && lineHits < lineLookups / 4) {
                linesDisabled = true;
                lines.clear();
                return false;
            }

            // Splits into a separate set so that the cached array holds only this line's words;
            // the split also goes through this pool's token cache.
            Set<String> captured = new ObjectOpenHashSet<>(8);
            splitWords(captured, text, this);
            // Bounds the cache at 512 lines by dropping every entry at once.
            if (lines.size() == 512) {
                lines.clear();
            }
            lines.put(text, captured.toArray(String[]::new));
            words.addAll(captured);
            return true;
        }

        String token(String line, int start, int end) {
            if (disabled || end - start > 128) {
                return line.substring(start, end);
            }

            // The reusable probe looks up the slice without allocating a substring. It works
            // because HashMap.get calls the probe's equals with each stored String.
            probe.set(line, start, end);
            String cached = tokens.get(probe);
            lookups++;
            if (cached != null) {
                hits++;
                return cached;
            }

            String token = line.substring(start, end);
            // Same quarter-hit rule as the line cache, applied to tokens and checked only on
            // misses.
            if (lookups >= 512 && hits < lookups / 4) {
                disabled = true;
                tokens.clear();
                return token;
            }
            if (tokens.size() == 1024) {
                tokens.clear();
            }
            tokens.put(token, token);
            return token;
        }
    }

    /**
     * A mutable lookup key over a region of a String. Its hash uses String.hashCode's 31*h + c
     * formula over the same chars, so it lands in the bucket of the equal String.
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
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            // Matches only Strings of equal length and chars; it is never stored as a map key.
            return other instanceof String value
                && value.length() == end - start
                && text.regionMatches(start, value, 0, value.length());
        }
    }
}
