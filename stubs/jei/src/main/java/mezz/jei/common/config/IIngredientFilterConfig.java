package mezz.jei.common.config;

import mezz.jei.common.search.SearchMode;

/**
 * Stand-in for JEI's ingredient filter settings.
 */
public interface IIngredientFilterConfig {
    /**
     * These modes are fixed here, while JEI reads each one from its settings.
     */
    default SearchMode getModNameSearchMode() {
        return SearchMode.REQUIRE_PREFIX;
    }

    default SearchMode getTooltipSearchMode() {
        return SearchMode.ENABLED;
    }

    default SearchMode getTagSearchMode() {
        return SearchMode.REQUIRE_PREFIX;
    }
}
