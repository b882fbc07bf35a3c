/*
 * Splits tooltip lines into lowercase, space-separated search words, with an optional per-thread
 * pool that reuses token strings and caches each line's word array. extract strips chat formatting
 * only when a section sign is present, lowercases with the locale, and hands each line to the pool
 * if the thread has one, otherwise to plain splitting. A pool exists only between beginBatch and
 * closing the returned Batch on the same thread, and nested batches restore the outer pool on
 * close. Each of the pool's two caches switches itself off once 512 lookups show a hit rate below
 * a quarter.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mezz.jei.common.util.StringUtil;
import mezz.jei.common.util.Translator;

import net.minecraft.network.chat.FormattedText;

public final class TooltipSearchTokens {
    /**
     * Pool for the current thread; it is null outside a batch, so tokens become plain substrings.
     */
    private static final ThreadLocal<WordPool> WORDS = new ThreadLocal<>();

    private TooltipSearchTokens() {
    }

    public static Set<String> extract(final List<? extends FormattedText> tooltipLines) {
        final WordPool pool = WORDS.get();
        final Set<String> output = new ObjectOpenHashSet<>(pool == null ? 16 : 8);

        for (final var tooltipLine : tooltipLines) {
            var line = tooltipLine.getString();
            if (line == null || line.indexOf('\u00A7') >= 0) {
                line = StringUtil.removeChatFormatting(line);
            }

            line = Translator.toLowercaseWithLocale(line);
            addWords(output, line, pool);
        }

        return output;
    }

    /**
     * Adds the words of a line that has already been cleaned and lowercased, using whatever pool
     * the calling thread holds.
     */
    static void addWords(final Set<String> output, final String line) {
        addWords(output, line, WORDS.get());
    }

    private static void addWords(final Set<String> output, final String line, final WordPool pool) {
        // addLine returns false when line caching is off or the line is longer than 256 chars; the
        // words are then split directly, still through the token pool.
        if (pool != null && pool.addLine(output, line)) {
            return;
        }
        splitWords(output, line, pool);
    }

    private static void splitWords(final Set<String> output, final String line, final WordPool pool) {
        final int length = line.length();
        // An empty line contributes the empty string as a word, while a line of only spaces
        // contributes nothing.
        if (length == 0) {
            output.add("");
            return;
        }

        int endExclusive = length;
        // Trailing spaces are trimmed so they produce no tokens, but leading and doubled spaces
        // still do: " a  b " gives "", "a", "" and "b", so the set ends up holding "", "a" and
        // "b".
        while (endExclusive > 0 && line.charAt(endExclusive - 1) == ' ') {
            endExclusive--;
        }
        if (endExclusive == 0) {
            return;
        }

        int tokenStart = 0;
        for (int i = 0; i < endExclusive; i++) {
            if (line.charAt(i) == ' ') {
                output.add(token(pool, line, tokenStart, i));
                tokenStart = i + 1;
            }
        }
        output.add(token(pool, line, tokenStart, endExclusive));
    }

    private static String token(final WordPool pool, final String line, final int start, final int end) {
        return pool == null ? line.substring(start, end) : pool.token(line, start, end);
    }

    /**
     * Installs a fresh pool unless the system property jeirewired.disableTooltipWordPool is true,
     * in which case any outer pool stays active; the Batch must be closed on this thread, e.g.
     * with try-with-resources.
     */
    public static Batch beginBatch() {
        final WordPool previous = WORDS.get();
        if (!Boolean.getBoolean("jeirewired.disableTooltipWordPool")) {
            WORDS.set(new WordPool());
        }
        return new Batch(previous);
    }

    public static final class Batch implements AutoCloseable {
        private final WordPool previous;

        private Batch(final WordPool previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // With no outer pool the entry is removed instead of set to null.
            if (previous == null) {
                WORDS.remove();
            } else {
                WORDS.set(previous);
            }
        }
    }

    private static final class WordPool {
        private static final int MAX_TOKENS = 1024;
        private static final int MAX_TOKEN_LENGTH = 128;
        private static final int PROBE_WINDOW = 512;
        private static final int MAX_LINES = 512;
        private static final int MAX_LINE_LENGTH = 256;

        private final HashMap<String, String> tokens = new HashMap<>();
        private final HashMap<String, String[]> lines = new HashMap<>();
        private final Slice probe = new Slice();
        private int lineLookups;
        private int lineHits;
        private boolean linesDisabled;
        private int lookups;
        private int hits;
        private boolean disabled;

        boolean addLine(final Set<String> output, final String line) {
            // Lines over 256 chars are never cached and go straight to splitting.
            if (linesDisabled || line.length() > MAX_LINE_LENGTH) {
                return false;
            }

            lineLookups++;
            final var cached = lines.get(line);
            if (cached != null) {
                lineHits++;
                for (final var value : cached) {
                    output.add(value);
                }
                return true;
            }

            // Checked only on a miss: after 512 line lookups, fewer than lookups/4 hits (e.g. 127
            // of 512) turns line caching off for this pool and frees the map.
            if (lineLookups >= PROBE_WINDOW && lineHits < lineLookups / 4) {
                linesDisabled = true;
                lines.clear();
                return false;
            }

            // Words are collected separately so they can be stored for replay; passing this pool
            // also routes each token through the token cache.
            final var captured = new ObjectOpenHashSet<String>(8);
            splitWords(captured, line, this);
            // At 512 lines the whole map is emptied rather than single entries evicted.
            if (lines.size() == MAX_LINES) {
                lines.clear();
            }
            lines.put(line, captured.toArray(String[]::new));
            output.addAll(captured);
            return true;
        }

        /**
         * Returns one shared String per distinct token; hits are found through the reusable probe,
         * so a repeated token allocates no substring.
         */
        String token(final String line, final int start, final int end) {
            if (disabled || end - start > MAX_TOKEN_LENGTH) {
                return line.substring(start, end);
            }

            probe.set(line, start, end);
            // HashMap calls probe.equals(storedKey), and Slice hashes like String.hashCode, so a
            // region equal to a stored String finds it.
            final var cached = tokens.get(probe);
            lookups++;
            if (cached != null) {
                hits++;
                return cached;
            }

            final var key = line.substring(start, end);
            // The same rule as for lines applies: once 512 lookups yield fewer than a quarter
            // hits, token pooling stops and the map is cleared.
            if (lookups >= PROBE_WINDOW && hits < lookups / 4) {
                disabled = true;
                tokens.clear();
            } else {
                if (tokens.size() == MAX_TOKENS) {
                    tokens.clear();
                }
                tokens.put(key, key);
            }
            return key;
        }
    }

    /**
     * Mutable view of a string region used as a lookup key; its hash uses String's 31-based
     * formula, and equals accepts only a String with the same chars.
     */
    private static final class Slice {
        private String line;
        private int start;
        private int end;
        private int hash;

        void set(final String line, final int start, final int end) {
            this.line = line;
            this.start = start;
            this.end = end;
            int nextHash = 0;
            for (int i = start; i < end; i++) {
                nextHash = 31 * nextHash + line.charAt(i);
            }
            this.hash = nextHash;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(final Object object) {
            if (!(object instanceof String value)) {
                return false;
            }
            return value.length() == end - start && line.regionMatches(start, value, 0, value.length());
        }
    }
}
