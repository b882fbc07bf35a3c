/*
 * Splits tooltip lines into a set of lowercase words separated by spaces. extract strips
 * formatting from each line, lowercases it and passes it to addWords. When the calling thread has
 * a WordPool installed, addWords uses it; otherwise it splits with plain substrings. beginBatch
 * installs a fresh pool in a ThreadLocal, and the returned Batch, closed on the same thread,
 * restores the earlier one, so a pool serves only calls made in between. The pool caches word
 * arrays per line and reuses word strings, and it switches each cache off when its hit rate stays
 * low.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mezz.jei.common.util.StringUtil;
import mezz.jei.common.util.Translator;

import net.minecraft.network.chat.FormattedText;

public final class TooltipSearchTokens {
    /**
     * This is null outside a batch, and each thread sees only the pool its own beginBatch
     * installed.
     */
    private static final ThreadLocal<WordPool> WORDS = new ThreadLocal<>();

    private TooltipSearchTokens() {
    }

    public static Set<String> extract(List<? extends FormattedText> lines) {
        WordPool pool = WORDS.get();
        Set<String> words = new ObjectOpenHashSet<>(pool == null ? 16 : 8);
        for (FormattedText line : lines) {
            String text = line.getString();
            // Only a null string or a line containing 0xA7, the character that starts Minecraft
            // formatting codes, goes through removeChatFormatting, so plain lines skip that pass.
            if (text == null || text.indexOf(0xA7) >= 0) {
                text = StringUtil.removeChatFormatting(text);
            }
            addWords(words, Translator.toLowercaseWithLocale(text), pool);
        }
        return words;
    }

    static void addWords(Set<String> words, String text) {
        addWords(words, text, WORDS.get());
    }

    /**
     * The pool returns false when it declines a line, for example one over 256 characters or after
     * its line cache is disabled, and the line is then split here directly.
     */
    private static void addWords(Set<String> words, String text, WordPool pool) {
        if (pool != null && pool.addLine(words, text)) {
            return;
        }
        splitWords(words, text, pool);
    }

    private static void splitWords(Set<String> words, String text, WordPool pool) {
        int end = text.length();
        // An empty line still adds one empty word. A line of only spaces adds none, because
        // trailing spaces are trimmed first.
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

        // Each space ends a word, so doubled or leading spaces yield empty words. For "iron  ingot
        // " the trimmed end is 11, and the words are "iron", "" and "ingot".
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

    public static Batch beginBatch() {
        WordPool previous = WORDS.get();
        // When this property is true, no pool is set, so the pool of an enclosing batch, if any,
        // stays in effect. A Batch is returned either way.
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
            // Restores exactly the pool seen at beginBatch, so nested batches unwind in order.
            // Remove is used instead of setting null so that the thread's entry is cleared.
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
         * These counters only grow, so once a cache is disabled it stays off for the life of the
         * pool.
         */
        private int lineLookups;
        private int lineHits;
        private boolean linesDisabled;
        private int lookups;
        private int hits;
        private boolean disabled;

        /**
         * Returns true when the words were added here and false when the caller must split the
         * line itself.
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
            // This check runs only on a miss. After 512 lookups, at least a quarter must have hit
            // (for example 128 of 512); otherwise the line cache is dropped for good.
            if (lineLookups >= 512 && lineHits < lineLookups / 4) {
                linesDisabled = true;
                lines.clear();
                return false;
            }

            Set<String> captured = new ObjectOpenHashSet<>(8);
            // Splitting with this pool sends each new word through token, so cached lines share
            // word instances.
            splitWords(captured, text, this);
            // At 512 entries the whole map is emptied instead of evicting a single entry.
            if (lines.size() == 512) {
                lines.clear();
            }
            lines.put(text, captured.toArray(String[]::new));
            words.addAll(captured);
            return true;
        }

        /**
         * Returns one shared String per distinct word of up to 128 characters. The map stores each
         * word as its own value so that the stored instance can be returned.
         */
        String token(String text, int start, int end) {
            if (disabled || end - start > 128) {
                return text.substring(start, end);
            }
            // The reused probe lets the map be searched for the character range without first
            // creating a substring.
            probe.set(text, start, end);
            String cached = tokens.get(probe);
            lookups++;
            if (cached != null) {
                hits++;
                return cached;
            }
            String value = text.substring(start, end);
            // Uses the same rule as the line cache, requiring a quarter of lookups to hit. The map
            // is capped at 1024 entries and emptied when full.
            if (lookups >= 512 && hits < lookups / 4) {
                disabled = true;
                tokens.clear();
            } else {
                if (tokens.size() == 1024) {
                    tokens.clear();
                }
                tokens.put(value, value);
            }
            return value;
        }
    }

    /**
     * Acts as a hash key for a range of a string. set computes the same base-31 hash that
     * String.hashCode gives for that range, and equals accepts a String with matching characters,
     * so a HashMap lookup by probe finds the stored String.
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
            return other instanceof String value
                    && value.length() == end - start
                    && text.regionMatches(start, value, 0, value.length());
        }
    }
}
