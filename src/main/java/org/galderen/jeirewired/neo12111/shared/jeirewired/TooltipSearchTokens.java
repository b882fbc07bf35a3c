/*
 * Turns tooltip lines into the set of lowercase, space-separated words that tooltip search matches
 * against, optionally reusing String instances and whole-line splits within a batch. extract
 * strips chat formatting when a section sign is present, lowercases each line with the locale and
 * hands it to addWords. addWords first asks the thread's WordPool to replay or record the whole
 * line's split, and otherwise falls back to splitWords, which still asks the pool to intern each
 * word. A pool exists only between beginBatch and Batch.close on the same thread, and none is
 * installed when the jeirewired.disableTooltipWordPool system property is true.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mezz.jei.common.util.StringUtil;
import mezz.jei.common.util.Translator;

import net.minecraft.network.chat.FormattedText;

/**
 * Produces the lowercase word set used for tooltip search matching.
 */
public final class TooltipSearchTokens {
    /**
     * Per-thread pool, null outside a batch, so each pool is used only by the thread that opened
     * the batch and needs no locking.
     */
    private static final ThreadLocal<WordPool> WORDS = new ThreadLocal<>();

    private TooltipSearchTokens() {
    }

    public static Set<String> extract(List<? extends FormattedText> lines) {
        WordPool pool = WORDS.get();
        Set<String> words = new ObjectOpenHashSet<>(pool == null ? 16 : 8);
        for (FormattedText line : lines) {
            String text = line.getString();
            // Only lines containing the section sign pay for the formatting strip; a null string
            // is also routed through it.
            if (text == null || text.indexOf('\u00a7') >= 0) {
                text = StringUtil.removeChatFormatting(text);
            }
            addWords(words, Translator.toLowercaseWithLocale(text), pool);
        }
        return words;
    }

    /**
     * Package-level entry that uses whatever pool the current thread has, so callers outside
     * extract share the same caches.
     */
    static void addWords(Set<String> words, String text) {
        addWords(words, text, WORDS.get());
    }

    private static void addWords(Set<String> words, String text, WordPool pool) {
        // True means the pool replayed or recorded the split itself; false (line over 256 chars,
        // or line caching switched off) falls back to a direct split that still interns tokens.
        if (pool != null && pool.addLine(words, text)) {
            return;
        }
        splitWords(words, text, pool);
    }

    private static void splitWords(Set<String> words, String text, WordPool pool) {
        int end = text.length();
        // An empty line contributes the empty string as a word, whereas a line of only spaces
        // contributes nothing once trailing spaces are trimmed.
        if (end == 0) {
            words.add("");
            return;
        }
        // Trailing spaces are dropped so the last token is not empty, but repeated inner spaces
        // still yield empty tokens: "a  b " trims to "a  b" and gives {"a", "", "b"}.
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
     * Saves any pool already installed so batches can nest; the returned Batch must be closed on
     * the same thread to restore it. When pooling is disabled the outer pool, if any, stays in
     * effect.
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
            // Removing the entry rather than setting null releases the thread-local slot when the
            // outermost batch closes.
            if (this.previous == null) {
                WORDS.remove();
            } else {
                WORDS.set(this.previous);
            }
        }
    }

    /**
     * Batch-scoped caches: tokens maps each word to one shared String instance, lines maps a whole
     * line to its word array. Each cache counts lookups and hits and switches itself off for the
     * rest of the batch when, after at least 512 lookups, fewer than a quarter have hit.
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
            // Checked only on a miss. Example: after 600 lookups with 100 hits, 100 < 150, so line
            // caching stops, its map is emptied and the caller splits the line.
            if (this.lineLookups >= 512 && this.lineHits < this.lineLookups / 4) {
                this.linesDisabled = true;
                this.lines.clear();
                return false;
            }
            Set<String> captured = new ObjectOpenHashSet<>(8);
            splitWords(captured, text, this);
            // At 512 entries the whole map is cleared as a size bound rather than evicting single
            // lines.
            if (this.lines.size() == 512) {
                this.lines.clear();
            }
            this.lines.put(text, captured.toArray(String[]::new));
            words.addAll(captured);
            return true;
        }

        String token(String text, int start, int end) {
            // Words over 128 chars skip interning and come back as fresh substrings.
            if (this.disabled || end - start > 128) {
                return text.substring(start, end);
            }
            // The reusable Slice lets the map be probed with the character range without
            // allocating a substring.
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
                return value;
            }
            // At 1024 entries the whole token map is cleared to bound its size.
            if (this.tokens.size() == 1024) {
                this.tokens.clear();
            }
            this.tokens.put(value, value);
            return value;
        }
    }

    /**
     * Mutable view of a range of a String whose hash uses the same 31-based polynomial as
     * String.hashCode, so HashMap.get finds String keys and then calls this object's equals
     * against them.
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
