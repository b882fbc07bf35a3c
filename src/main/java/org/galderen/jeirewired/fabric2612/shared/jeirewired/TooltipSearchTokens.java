/*
 * Splits tooltip lines into sets of lowercase, space-separated words for searching. Inside a
 * batch, a per-thread WordPool reuses String instances for repeated words and remembers the word
 * split of each whole line it has seen. beginBatch installs a fresh pool in the thread-local, and
 * the returned Batch restores the previous pool on close, so the two calls must be paired, for
 * example with try-with-resources. Outside a batch, words are plain substrings. Each pool cache
 * turns itself off after 512 lookups if fewer than a quarter of them hit, and it is cleared whole
 * when it fills.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mezz.jei.common.util.StringUtil;
import mezz.jei.common.util.Translator;

import net.minecraft.network.chat.FormattedText;

public final class TooltipSearchTokens {
    /**
     * The pool for the calling thread. It is null outside a batch, and then every word is a fresh
     * substring.
     */
    private static final ThreadLocal<WordPool> WORDS = new ThreadLocal<>();

    private TooltipSearchTokens() {
    }

    public static Set<String> extract(List<? extends FormattedText> lines) {
        WordPool pool = WORDS.get();
        // Only the starting capacity depends on the pool. The words collected are the same either
        // way.
        Set<String> words = new ObjectOpenHashSet<>(pool == null ? 16 : 8);
        for (FormattedText line : lines) {
            String text = line.getString();
            // Lines that do not contain char 167 skip the formatting-removal pass. Null text is
            // also passed to removeChatFormatting rather than used directly.
            if (text == null || text.indexOf(167) >= 0) {
                text = StringUtil.removeChatFormatting(text);
            }
            addWords(words, Translator.toLowercaseWithLocale(text), pool);
        }
        return words;
    }

    /**
     * Uses whatever pool is active on the calling thread, which may be none.
     */
    static void addWords(Set<String> words, String text) {
        addWords(words, text, WORDS.get());
    }

    private static void addWords(Set<String> words, String text, WordPool pool) {
        // addLine returns false when line caching has switched off or the line is longer than 256
        // chars. The line is then split here, and words still go through the pool's token reuse.
        if (pool != null && pool.addLine(words, text)) {
            return;
        }
        splitWords(words, text, pool);
    }

    /**
     * Splits only on single space characters after trimming trailing spaces. Example: "a  b "
     * trims to "a  b" and yields "a", "" (between the two spaces) and "b". Empty text adds one
     * empty word, while text made only of spaces adds nothing.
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
     * Nested batches restore the outer pool on close. When the system property
     * jeirewired.disableTooltipWordPool is set, no new pool is installed, and the current one,
     * possibly null, stays active.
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
            // Removing the entry, instead of setting it to null, leaves no thread-local value
            // behind once the outermost batch ends.
            if (this.previous == null) {
                WORDS.remove();
            } else {
                WORDS.set(this.previous);
            }
        }
    }

    /**
     * Holds two caches. tokens maps a word to a single shared String instance, and lines maps a
     * whole line to its word array. The pool is only ever reached through the thread-local, so one
     * thread uses it.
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
            // The ratio is checked only on a miss. Example: at 512 lookups with fewer than 128
            // hits, line caching stops for the rest of this pool's life and the map is emptied.
            if (this.lineLookups >= 512 && this.lineHits < this.lineLookups / 4) {
                this.linesDisabled = true;
                this.lines.clear();
                return false;
            }
            // The line is split into its own set through this pool, so its tokens are reused too,
            // and the set drops duplicate words before they are stored as an array.
            Set<String> captured = new ObjectOpenHashSet<>(8);
            splitWords(captured, text, this);
            // At 512 entries the whole map is cleared rather than single entries evicted.
            if (this.lines.size() == 512) {
                this.lines.clear();
            }
            this.lines.put(text, captured.toArray(String[]::new));
            words.addAll(captured);
            return true;
        }

        String token(String text, int start, int end) {
            // Words longer than 128 chars bypass the cache.
            if (this.disabled || end - start > 128) {
                return text.substring(start, end);
            }
            // The reused probe allows a lookup without allocating. A substring is created only on
            // a miss.
            this.probe.set(text, start, end);
            String cached = this.tokens.get(this.probe);
            this.lookups++;
            if (cached != null) {
                this.hits++;
                return cached;
            }

            String value = text.substring(start, end);
            // Uses the same rule as line caching: once there are at least 512 lookups with fewer
            // than a quarter of them hits, the cache switches off and is emptied.
            if (this.lookups >= 512 && this.hits < this.lookups / 4) {
                this.disabled = true;
                this.tokens.clear();
                return value;
            }
            // Like the line cache, it is cleared whole when it reaches 1024 entries.
            if (this.tokens.size() == 1024) {
                this.tokens.clear();
            }
            this.tokens.put(value, value);
            return value;
        }
    }

    /**
     * A view of a range inside a String that can probe HashMap<String, ...> keys. Its hash equals
     * the String hash of that range, and it equals any String with the same chars. HashMap calls
     * equals on the lookup argument, so this one-sided equality is enough for get.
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
            int value = 0;
            for (int i = start; i < end; i++) {
                // This is the String.hashCode formula. Example: "ab" gives 31*97+98 = 3105, the
                // same as "ab".hashCode().
                value = 31 * value + text.charAt(i);
            }
            this.hash = value;
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

        @Override
        public boolean equals(Object other) {
            // The length check fails fast before the char-by-char regionMatches.
            if (!(other instanceof String value) || value.length() != this.end - this.start) {
                return false;
            }
            return this.text.regionMatches(this.start, value, 0, value.length());
        }
    }
}
