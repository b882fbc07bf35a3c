package mezz.jei.common.util;

import java.util.Locale;

/**
 * Stand-in for JEI's translator.
 */
public final class Translator {
    private Translator() {
    }

    /**
     * Always Locale.ROOT here, while JEI lowercases with the game's current language.
     */
    public static String toLowercaseWithLocale(String string) {
        return string.toLowerCase(Locale.ROOT);
    }
}
