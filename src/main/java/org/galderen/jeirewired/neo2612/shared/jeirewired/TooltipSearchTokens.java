/*
 * Splits tooltip lines into lowercase, space-separated search words, optionally reusing word
 * strings through a per-thread pool. extract strips formatting codes, lowercases each line and
 * passes it to addWords. addWords first asks the thread's WordPool for a cached split of the whole
 * line, and otherwise splits it with splitWords, taking each word through the pool's token cache.
 * A pool is installed only between beginBatch and closing its Batch, so calls outside a batch
 * create fresh substrings and cache nothing.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mezz.jei.common.util.StringUtil;
import mezz.jei.common.util.Translator;

import net.minecraft.network.chat.FormattedText;

public final class TooltipSearchTokens {
    /**
     * Holds one pool per thread, so a pool's maps and counters are used only by the thread that
     * installed it.
     */
    private static final ThreadLocal<WordPool> WORDS = new ThreadLocal<>();

    private TooltipSearchTokens() {
    }

    public static Set<String> extract(List<? extends FormattedText> lines) {
        WordPool pool = WORDS.get();
        Set<String> words = new ObjectOpenHashSet<>(pool == null ? 16 : 8);
        for (FormattedText line : lines) {
            String text = line.getString();
            // Only lines containing the section-sign formatting prefix go through
            // removeChatFormatting; other lines go straight to lowercasing.
            if (text == null || text.indexOf('\u00A7') >= 0) {
                text = StringUtil.removeChatFormatting(text);
            }
            addWords(words, Translator.toLowercaseWithLocale(text), pool);
        }
        return words;
    }

    static void addWords(Set<String> words, String text) {
        addWords(words, text, WORDS.get());
    }

    private static void addWords(Set<String> words, String text, WordPool pool) {
        if (pool == null || !pool.addLine(words, text)) {
            splitWords(words, text, pool);
        }
    }

    /**
     * Trailing spaces are dropped, but leading or repeated spaces yield empty words: "a  b" gives
     * "a", "" and "b". An empty line adds a single "", while a line of only spaces adds nothing.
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
     * Close the Batch on the same thread, in reverse order of opening, for example with
     * try-with-resources. If the system property jeirewired.disableTooltipWordPool is true, no new
     * pool is installed and any outer pool stays in place.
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

    private static final class WordPool {
        private final HashMap<String, String> tokens = new HashMap<>();
        private final HashMap<String, String[]> lines = new HashMap<>();
        private final Slice probe = new Slice();
        private int lineLookups;
        private int lineHits;
        private int lookups;
        private int hits;
        private boolean linesDisabled;
        private boolean disabled;

        /**
         * Returns false when the line isn't handled here, and the caller then splits it itself.
         * Lines over 256 characters bypass the line cache.
         */
        boolean addLine(Set<String> words, String text) {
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
            // This check runs only on a miss. Once 512 lines have been looked up with hits under a
            // quarter of that count, for example 100 hits out of 512, the line cache is switched
            // off for the rest of the pool's life.
            if (this.lineLookups >= 512 && this.lineHits < this.lineLookups / 4) {
                this.linesDisabled = true;
                this.lines.clear();
                return false;
            }
            // The words go to their own set first, so the cached array holds only this line's
            // words, each once.
            Set<String> captured = new ObjectOpenHashSet<>(8);
            splitWords(captured, text, this);
            if (this.lines.size() == 512) {
                this.lines.clear();
            }
            this.lines.put(text, captured.toArray(String[]::new));
            words.addAll(captured);
            return true;
        }

        String token(String text, int start, int end) {
            // Uses the same cutoff as the line cache, fewer than a quarter hits after 512 lookups.
            // The token cache holds up to 1024 words and skips words over 128 characters.
            if (this.disabled || end - start > 128) {
                return text.substring(start, end);
            }
            // Looking up through the reusable Slice avoids building a substring when the word is
            // already pooled. On a hit, the stored string instance is returned.
            this.probe.set(text, start, end);
            String cached = this.tokens.get(this.probe);
            this.lookups++;
            if (cached != null) {
                this.hits++;
                return cached;
            }

            String value = text.substring(start, end);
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

    /**
     * Acts as a HashMap key for a region of a string without copying it. Its hash uses
     * String.hashCode's formula, so "ab" gives 31*97+98 = 3105. equals compares a String key
     * character by character, so the probe finds the matching String entry.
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
