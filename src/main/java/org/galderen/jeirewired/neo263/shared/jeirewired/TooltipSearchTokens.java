/*
 * Turns tooltip lines into a set of lowercase words split on spaces, and strips section-sign
 * formatting codes first. Inside a batch opened by beginBatch, a per-thread WordPool reuses
 * earlier splits of whole lines and shares repeated word strings. Each of its caches switches
 * itself off when hits stay below a quarter of lookups. Batch.close puts back whatever pool the
 * thread had before, so nested batches must close in reverse order of opening. With no batch open,
 * words are plain substrings.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mezz.jei.common.util.StringUtil;
import mezz.jei.common.util.Translator;

import net.minecraft.network.chat.FormattedText;

public final class TooltipSearchTokens {
    /**
     * Per-thread, so the unsynchronized HashMaps inside a WordPool are only used by the thread
     * that installed it; null while no batch is open on that thread.
     */
    private static final ThreadLocal<WordPool> WORDS = new ThreadLocal<>();

    private TooltipSearchTokens() {}

    public static Set<String> extract(List<? extends FormattedText> lines) {
        WordPool pool = WORDS.get();
        Set<String> words = new ObjectOpenHashSet<>(pool == null ? 16 : 8);
        for (FormattedText line : lines) {
            String text = line.getString();
            // The formatting pass only runs when a section sign (or null text) is present, so
            // plain lines skip it.
            if (text == null || text.indexOf('\u00A7') >= 0) text = StringUtil.removeChatFormatting(text);
            addWords(words, Translator.toLowercaseWithLocale(text), pool);
        }
        return words;
    }

    static void addWords(Set<String> words, String text) {
        addWords(words, text, WORDS.get());
    }

    private static void addWords(Set<String> words, String text, WordPool pool) {
        // True means the line cache produced the words; false (line caching switched off, or a
        // line over 256 chars) falls back to a direct split.
        if (pool != null && pool.addLine(words, text)) return;
        splitWords(words, text, pool);
    }

    /**
     * Splits on single spaces only. Trailing spaces are trimmed, but leading or doubled spaces
     * give empty words: "a  b" yields "a", "", "b". An empty text adds one empty word, while an
     * all-space text adds none.
     */
    private static void splitWords(Set<String> words, String text, WordPool pool) {
        int end = text.length();
        if (end == 0) {
            words.add("");
            return;
        }
        while (end > 0 && text.charAt(end - 1) == ' ') end--;
        if (end == 0) return;

        int start = 0;
        for (int i = 0; i < end; i++) {
            if (text.charAt(i) != ' ') continue;
            words.add(token(pool, text, start, i));
            start = i + 1;
        }
        words.add(token(pool, text, start, end));
    }

    private static String token(WordPool pool, String text, int start, int end) {
        return pool == null ? text.substring(start, end) : pool.token(text, start, end);
    }

    /**
     * Installs a fresh pool unless the system property jeirewired.disableTooltipWordPool is true,
     * and keeps the previous pool so close can restore it.
     */
    public static Batch beginBatch() {
        WordPool previous = WORDS.get();
        if (!Boolean.getBoolean("jeirewired.disableTooltipWordPool")) WORDS.set(new WordPool());
        return new Batch(previous);
    }

    public static final class Batch implements AutoCloseable {
        private final WordPool previous;

        private Batch(WordPool previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // remove() drops the thread-local entry rather than leaving a stale pool behind when
            // no outer batch existed.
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
        private int lineLookups;
        private int lineHits;
        private boolean linesDisabled;
        private int lookups;
        private int hits;
        private boolean disabled;

        /**
         * Caches the words of each whole line. The 512/quarter check runs only on a miss, so once
         * the cache is switched off it stays off for this pool.
         */
        boolean addLine(Set<String> words, String text) {
            if (linesDisabled || text.length() > 256) return false;
            lineLookups++;
            String[] cached = lines.get(text);
            if (cached != null) {
                lineHits++;
                for (String word : cached) words.add(word);
                return true;
            }
            // Example: at 512 lookups with 127 hits (under 512 / 4 = 128), the line cache is
            // cleared and disabled.
            if (lineLookups >= 512 && lineHits < lineLookups / 4) {
                linesDisabled = true;
                lines.clear();
                return false;
            }
            // Splitting into a separate set lets the words be stored as an array before merging.
            // The split passes this pool, so each word also goes through the token cache.
            Set<String> captured = new ObjectOpenHashSet<>(8);
            splitWords(captured, text, this);
            // Cleared wholesale at 512 entries rather than evicting single entries, which bounds
            // memory.
            if (lines.size() == 512) lines.clear();
            lines.put(text, captured.toArray(String[]::new));
            words.addAll(captured);
            return true;
        }

        String token(String text, int start, int end) {
            if (disabled || end - start > 128) return text.substring(start, end);
            // One reused Slice serves as the lookup key, so a miss or hit costs no substring.
            // HashMap calls probe.equals(storedString), which compares characters, so it matches
            // String keys of the same text.
            probe.set(text, start, end);
            String cached = tokens.get(probe);
            lookups++;
            if (cached != null) {
                hits++;
                return cached;
            }
            String value = text.substring(start, end);
            // Same rule as the line cache: lookups already includes this call, and after 512 with
            // fewer than a quarter hits, word sharing is disabled for this pool.
            if (lookups >= 512 && hits < lookups / 4) {
                disabled = true;
                tokens.clear();
            } else {
                if (tokens.size() == 1024) tokens.clear();
                tokens.put(value, value);
            }
            return value;
        }
    }

    /**
     * Mutable lookup key that is never stored in the map. Reusing it works only because put always
     * receives a real String.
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
            // Same formula as String.hashCode, so a Slice lands in the same bucket as the String
            // holding its characters.
            for (int i = start; i < end; i++) hash = 31 * hash + text.charAt(i);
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
