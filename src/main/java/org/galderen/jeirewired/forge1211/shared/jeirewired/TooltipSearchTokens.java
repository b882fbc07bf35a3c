/*
 * Splits tooltip lines into a set of lowercase search words separated by spaces, with chat
 * formatting stripped first. beginBatch installs a per-thread WordPool. While that pool is
 * current, each line is first looked up whole in the pool's line cache, and on a miss splitWords
 * has the pool return one shared String per distinct word. Without a pool, words are plain
 * substrings. Batch.close restores whichever pool was current before, so batches can nest but must
 * close on the thread that opened them.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mezz.jei.common.util.StringUtil;
import mezz.jei.common.util.Translator;

import net.minecraft.network.chat.FormattedText;

public final class TooltipSearchTokens {
    private static final ThreadLocal<WordPool> WORDS = new ThreadLocal<>();

    private TooltipSearchTokens() {
    }

    /**
     * All lines feed one result set, so a word repeated across lines is kept once; formatting is
     * stripped only when a section sign appears.
     */
    public static Set<String> extract(List<? extends FormattedText> lines) {
        WordPool words = WORDS.get();
        Set<String> result = new ObjectOpenHashSet<>(words == null ? 16 : 8);
        for (FormattedText line : lines) {
            String text = line.getString();
            // 167 is the section sign that starts chat formatting codes
            if (text == null || text.indexOf(167) >= 0) {
                text = StringUtil.removeChatFormatting(text);
            }
            addWords(result, Translator.toLowercaseWithLocale(text), words);
        }
        return result;
    }

    static void addWords(Set<String> result, String text) {
        addWords(result, text, WORDS.get());
    }

    private static void addWords(Set<String> result, String text, WordPool words) {
        if (words != null && words.addLine(result, text)) {
            return;
        }
        splitWords(result, text, words);
    }

    /**
     * Trailing spaces are dropped and the rest is split at each single space. An empty line gives
     * one empty word, an all-space line gives none, and leading or doubled spaces give empty
     * words: "a  b " trims to "a  b" and yields "a", "", "b".
     */
    private static void splitWords(Set<String> result, String text, WordPool words) {
        int end = text.length();
        if (end == 0) {
            result.add("");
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
                result.add(token(words, text, start, i));
                start = i + 1;
            }
        }
        result.add(token(words, text, start, end));
    }

    private static String token(WordPool words, String text, int start, int end) {
        return words == null ? text.substring(start, end) : words.token(text, start, end);
    }

    /**
     * Use with try-with-resources. Each call starts a fresh pool unless the
     * jeirewired.disableTooltipWordPool system property is true; in that case the current pool
     * stays in place and close still restores it.
     */
    public static Batch beginBatch() {
        var previous = WORDS.get();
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
            if (previous == null) {
                WORDS.remove();
            } else {
                WORDS.set(previous);
            }
        }
    }

    /**
     * The caches live for one batch only. lines maps a whole line of up to 256 chars to its words,
     * and tokens maps each word of up to 128 chars to one shared String, looked up through the
     * probe without allocating. Once at least 512 lookups are done, a cache turns itself off for
     * the rest of the batch if hits fall under a quarter (for example 127 of 512). A cache is also
     * emptied whole when it reaches 512 lines or 1024 words.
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

        boolean addLine(Set<String> result, String text) {
            if (linesDisabled || text.length() > 256) {
                return false;
            }
            lineLookups++;
            var cached = lines.get(text);
            if (cached != null) {
                lineHits++;
                for (var word : cached) {
                    result.add(word);
                }
                return true;
            }
            if (lineLookups >= 512 && lineHits < lineLookups / 4) {
                linesDisabled = true;
                lines.clear();
                return false;
            }
            var words = new ObjectOpenHashSet<String>(8);
            TooltipSearchTokens.splitWords(words, text, this);
            if (lines.size() == 512) {
                lines.clear();
            }
            lines.put(text, words.toArray(String[]::new));
            result.addAll(words);
            return true;
        }

        String token(String text, int start, int end) {
            if (disabled || end - start > 128) {
                return text.substring(start, end);
            }
            probe.set(text, start, end);
            var token = tokens.get(probe);
            lookups++;
            if (token != null) {
                hits++;
                return token;
            }
            token = text.substring(start, end);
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
     * Lets a range of a string act as a HashMap lookup key. hash uses the String.hashCode formula
     * over the range, and equals accepts only String keys, which is enough because HashMap calls
     * equals on the key passed to get.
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
        public boolean equals(Object object) {
            return object instanceof String value
                    && value.length() == end - start
                    && text.regionMatches(start, value, 0, value.length());
        }
    }
}
