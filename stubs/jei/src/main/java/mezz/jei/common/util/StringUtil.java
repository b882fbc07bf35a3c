package mezz.jei.common.util;

import java.util.regex.Pattern;

/**
 * Stand-in for JEI's string helpers.
 */
public final class StringUtil {
    private static final Pattern FORMATTING = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");

    private StringUtil() {
    }

    public static String removeChatFormatting(String string) {
        return FORMATTING.matcher(string).replaceAll("");
    }
}
