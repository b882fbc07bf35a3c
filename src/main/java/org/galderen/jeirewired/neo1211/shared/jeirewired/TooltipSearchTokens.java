/*
 * Turns tooltip lines into a set of lowercase words split on spaces, for use as search terms.
 * extract strips chat formatting only from lines that contain a section sign, lowercases each line
 * and passes it to addWords. addWords first tries the current thread's pool line cache and
 * otherwise splits the line itself. beginBatch installs a fresh WordPool on the current thread,
 * and the returned Batch puts the previous pool back on close, so it belongs in
 * try-with-resources. Outside a batch, words are plain substrings.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mezz.jei.common.util.StringUtil;
import mezz.jei.common.util.Translator;

import net.minecraft.network.chat.FormattedText;

public final class TooltipSearchTokens {
    /**
     * The pool for the current thread, or null when no batch is open or pooling is turned off by
     * the system property.
     */
    private static final ThreadLocal<WordPool> WORDS = new ThreadLocal<>();

    private TooltipSearchTokens() {}

    public static Set<String> extract(List<? extends FormattedText> tooltip) {
        WordPool pool = WORDS.get();
        Set<String> words = new ObjectOpenHashSet<>(pool == null ? 16 : 8);
        for (FormattedText component : tooltip) {
            String value = component.getString();
            // Lines without a section sign skip the formatting-strip pass. A null value is sent
            // through removeChatFormatting rather than straight to lowercasing.
            addWords(words, Translator.toLowercaseWithLocale(value == null || value.indexOf('\u00A7') >= 0 ? StringUtil.removeChatFormatting(value) : value), pool);
        }
        return words;
    }

    static void addWords(Set<String> words, String text) {
        addWords(words, text, WORDS.get());
    }

    private static void addWords(Set<String> words, String text, WordPool pool) {
        if (pool != null && pool.addLine(words, text)) return;
        splitWords(words, text, pool);
    }

    private static void splitWords(Set<String> words, String text, WordPool pool) {
        int end = text.length();
        // An empty line adds the empty string as a word. A line made only of spaces adds nothing,
        // because trimming trailing spaces leaves end at 0.
        if (end == 0) { words.add(""); return; }
        while (end > 0 && text.charAt(end - 1) == ' ') end--;
        if (end == 0) return;
        int start = 0;
        // Leading and repeated inner spaces give empty tokens. For "a  b": i=1 adds "a" and sets
        // start=2, i=2 adds the empty slice 2..2, and the final token is "b".
        for (int i = 0; i < end; i++) {
            if (text.charAt(i) == ' ') {
                words.add(token(pool, text, start, i));
                start = i + 1;
            }
        }
        words.add(token(pool, text, start, end));
    }

    private static String token(WordPool pool, String text, int start, int end) {
        // With a pool, equal words share one interned String. Without one, each word is a new
        // substring.
        return pool == null ? text.substring(start, end) : pool.token(text, start, end);
    }

    public static Batch beginBatch() {
        WordPool previous = WORDS.get();
        if (!Boolean.getBoolean("jeirewired.disableTooltipWordPool")) WORDS.set(new WordPool());
        return new Batch(previous);
    }

    /**
     * Restores the thread's earlier pool, so nested batches each get their own pool and unwind in
     * order.
     */
    public static final class Batch implements AutoCloseable {
        private final WordPool previous;

        private Batch(WordPool previous) { this.previous = previous; }

        @Override
        public void close() {
            // With no earlier pool, the entry is removed rather than set to null, which clears the
            // thread-local slot.
            if (previous == null) WORDS.remove();
            else WORDS.set(previous);
        }
    }

    private static final class WordPool {
        /**
         * Maps each word to itself so later equal words reuse the first String instance.
         */
        private final HashMap<String, String> tokens = new HashMap<>();
        /**
         * Maps a whole line's text to the words split from it, so a repeated line skips splitting
         * entirely.
         */
        private final HashMap<String, String[]> lines = new HashMap<>();
        /**
         * A reused Slice lets token look up a region of a line without first allocating a
         * substring.
         */
        private final Slice probe = new Slice();
        private int lineLookups;
        private int lineHits;
        private boolean linesDisabled;
        private int lookups;
        private int hits;
        private boolean disabled;

        boolean addLine(Set<String> words, String text) {
            // Lines over 256 chars, or a disabled line cache, return false, and the caller then
            // splits the line with token interning still active.
            if (linesDisabled || text.length() > 256) return false;
            lineLookups++;
            String[] cached = lines.get(text);
            if (cached != null) {
                lineHits++;
                for (String word : cached) words.add(word);
                return true;
            }
            // Checked only on a miss. For example, 512 lookups with 100 hits (below 128) clears
            // the line cache and turns it off for the rest of this pool.
            if (lineLookups >= 512 && lineHits < lineLookups / 4) {
                linesDisabled = true;
                lines.clear();
                return false;
            }
            // Splits into a separate set to capture just this line's words for the cache. Passing
            // this still interns each token.
            Set<String> captured = new ObjectOpenHashSet<>(8);
            splitWords(captured, text, this);
            // A full clear at 512 entries bounds memory without any eviction order.
            if (lines.size() == 512) lines.clear();
            lines.put(text, captured.toArray(String[]::new));
            words.addAll(captured);
            return true;
        }

        String token(String text, int start, int end) {
            // Tokens longer than 128 chars are returned as fresh substrings and never cached.
            if (disabled || end - start > 128) return text.substring(start, end);
            probe.set(text, start, end);
            String cached = tokens.get(probe);
            lookups++;
            if (cached != null) {
                hits++;
                return cached;
            }
            String value = text.substring(start, end);
            // Like the line cache, this turns itself off after 512 lookups if fewer than a quarter
            // hit, dropping all interned tokens.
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
     * Stands in for a String key in HashMap.get. HashMap calls the probe's equals with each stored
     * String, and the hash matches String.hashCode.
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
            // Uses String.hashCode's formula, so "ab" hashes to 31*97+98 = 3105, the same as the
            // String "ab".
            for (int i = start; i < end; i++) hash = 31 * hash + text.charAt(i);
            this.hash = hash;
        }

        @Override
        public int hashCode() { return hash; }

        @Override
        public boolean equals(Object other) {
            // Only a String of equal length whose chars match the region counts as equal, so hits
            // compare content, not identity.
            return other instanceof String value && value.length() == end - start && text.regionMatches(start, value, 0, value.length());
        }
    }
}
