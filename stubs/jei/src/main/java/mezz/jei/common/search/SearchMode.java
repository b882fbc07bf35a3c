package mezz.jei.common.search;

/**
 * Stand-in for JEI's search modes of a prefix.
 */
public enum SearchMode {
    ENABLED,
    REQUIRE_PREFIX,
    DISABLED
}
