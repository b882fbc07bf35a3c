package mezz.jei.gui.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.search.ISearchStorageBuilder;
import mezz.jei.api.search.ISearchStorageBuilderFactory;
import mezz.jei.common.config.IIngredientFilterConfig;
import mezz.jei.common.search.BakedSubstringIndexBuilder;
import mezz.jei.common.search.LimitedStringStorageBuilder;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.search.SearchMode;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;

/**
 * Stand-in for JEI's search prefixes: '@' mod names, '#' tags, '$' tooltips, '&' ids, and names
 * without a prefix. A token that starts with an enabled prefix character searches that prefix.
 */
public class ElementPrefixParser {
    private static final ISearchStorageBuilderFactory SUBSTRINGS = new ISearchStorageBuilderFactory() {
        @Override
        public <T> ISearchStorageBuilder<T> create() {
            return new BakedSubstringIndexBuilder<>();
        }
    };
    private static final ISearchStorageBuilderFactory LIMITED = new ISearchStorageBuilderFactory() {
        @Override
        public <T> ISearchStorageBuilder<T> create() {
            return new LimitedStringStorageBuilder<>(SUBSTRINGS);
        }
    };
    public static final PrefixInfo<IListElementInfo<?>, IListElement<?>> NO_PREFIX = new PrefixInfo<>(
            "name", '\0', () -> SearchMode.ENABLED, IListElementInfo::getNames, SUBSTRINGS);

    private final Map<Character, PrefixInfo<IListElementInfo<?>, IListElement<?>>> map = new LinkedHashMap<>();

    /**
     * Only four prefixes are registered here; JEI also has '%' for creative tabs and '^' for
     * colours, so in this stub such a token finds no prefix and is searched whole, leading
     * character included, as unprefixed text.
     */
    public ElementPrefixParser(IIngredientManager ingredientManager, IIngredientFilterConfig config) {
        addPrefix(new PrefixInfo<>("mod", '@', config::getModNameSearchMode, info -> {
            List<String> names = new ArrayList<>(info.getModNames());
            names.addAll(info.getModIds());
            return names;
        }, LIMITED));
        addPrefix(new PrefixInfo<>("tag", '#', config::getTagSearchMode, info -> info.getTagStrings(ingredientManager),
                LIMITED));
        addPrefix(new PrefixInfo<>("tooltip", '$', config::getTooltipSearchMode, info -> info.getTooltipStrings(config, ingredientManager),
                SUBSTRINGS));
        addPrefix(new PrefixInfo<>("id", '&', () -> SearchMode.REQUIRE_PREFIX, info -> List.of(info.getResourceLocation().toString()),
                SUBSTRINGS));
    }

    private void addPrefix(PrefixInfo<IListElementInfo<?>, IListElement<?>> info) {
        map.put(info.getPrefix(), info);
    }

    public Collection<PrefixInfo<IListElementInfo<?>, IListElement<?>>> allPrefixInfos() {
        Collection<PrefixInfo<IListElementInfo<?>, IListElement<?>>> values = new ArrayList<>(map.values());
        values.add(NO_PREFIX);
        return values;
    }

    public record TokenInfo(String token, PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo) {
    }

    public Optional<TokenInfo> parseToken(String token) {
        if (token.isEmpty()) {
            return Optional.empty();
        }
        PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = map.get(token.charAt(0));
        if (prefixInfo == null || prefixInfo.getMode() == SearchMode.DISABLED) {
            return Optional.of(new TokenInfo(token, NO_PREFIX));
        }
        if (token.length() == 1) {
            return Optional.empty();
        }
        return Optional.of(new TokenInfo(token.substring(1), prefixInfo));
    }
}
