package mezz.jei.gui.ingredients;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientFilter;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IIngredientVisibility;
import mezz.jei.common.config.IIngredientFilterConfig;
import mezz.jei.gui.filter.IFilterTextSource;
import mezz.jei.gui.overlay.elements.IElement;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;
import mezz.jei.gui.search.IElementSearch;

/**
 * Stand-in for JEI's ingredient filter, in the shape of JEI for Minecraft 1.20.1: the filter text
 * is split into '|' alternatives of space-separated tokens ('-' removes); each alternative is the
 * intersection of its tokens' results; visible results are sorted by the ingredient comparator.
 * As in later JEI, the constructor builds the element search from all entries at once, then sets
 * each element's visibility.
 */
public class IngredientFilter implements IIngredientFilter {
    private static final Pattern QUOTE_PATTERN = Pattern.compile("\"");
    private static final Pattern FILTER_SPLIT_PATTERN = Pattern.compile("(-?\".*?(?:\"|$)|\\S+)");

    private final IFilterTextSource filterTextSource;
    private final IIngredientManager ingredientManager;
    private final Comparator<IListElement<?>> ingredientComparator;
    private final IIngredientVisibility ingredientVisibility;
    private final ElementPrefixParser elementPrefixParser;
    private IElementSearch elementSearch;
    private List<IElement<?>> ingredientListCached;

    public IngredientFilter(IFilterTextSource filterTextSource, IIngredientFilterConfig config, IIngredientManager ingredientManager,
                            Comparator<IListElement<?>> ingredientComparator, List<IListElementInfo<?>> ingredients,
                            IIngredientVisibility ingredientVisibility) {
        this.filterTextSource = filterTextSource;
        this.ingredientManager = ingredientManager;
        this.ingredientComparator = ingredientComparator;
        this.ingredientVisibility = ingredientVisibility;
        this.elementPrefixParser = new ElementPrefixParser(ingredientManager, config);
        this.elementSearch = new ElementSearch(elementPrefixParser, ingredientManager, ingredients);
        for (IListElementInfo<?> ingredient : ingredients) {
            updateHiddenState(ingredient.getElement());
        }
    }

    public <V> void addIngredient(IListElementInfo<V> info) {
        updateHiddenState(info.getElement());
        this.elementSearch.add(info, ingredientManager);
        invalidateCache();
    }

    public void invalidateCache() {
        ingredientListCached = null;
    }

    public void updateHidden() {
        boolean changed = false;
        for (IListElement<?> element : this.elementSearch.getAllIngredients()) {
            changed |= updateHiddenState(element);
        }
        if (changed) {
            invalidateCache();
        }
    }

    public <V> boolean updateHiddenState(IListElement<V> element) {
        boolean visible = ingredientVisibility.isIngredientVisible(element.getTypedIngredient());
        if (element.isVisible() != visible) {
            element.setVisible(visible);
            return true;
        }
        return false;
    }

    public void markSortIndexesDirty() {
        invalidateCache();
    }

    /**
     * Here new ingredients only clear the cached list, unlike JEI, which builds list elements for
     * them and adds them to the element search; in this stub they reach filter results only
     * through addIngredient.
     */
    public <V> void onIngredientsAdded(IIngredientHelper<V> ingredientHelper, Collection<ITypedIngredient<V>> ingredients) {
        invalidateCache();
    }

    /**
     * Removal only clears the cache here, while JEI marks the matching list elements invisible; in
     * this stub this call hides nothing.
     */
    public <V> void onIngredientsRemoved(IIngredientHelper<V> ingredientHelper, Collection<ITypedIngredient<V>> ingredients) {
        invalidateCache();
    }

    public List<IElement<?>> getElements() {
        if (ingredientListCached == null) {
            ingredientListCached = getIngredientListUncached(filterTextSource.getFilterText().toLowerCase())
                    .<IElement<?>>map(IngredientElement::new)
                    .toList();
        }
        return ingredientListCached;
    }

    @Override
    public void setFilterText(String filterText) {
        if (filterTextSource.setFilterText(filterText)) {
            invalidateCache();
        }
    }

    @Override
    public String getFilterText() {
        return filterTextSource.getFilterText();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> getFilteredIngredients(IIngredientType<T> ingredientType) {
        List<T> ingredients = new ArrayList<>();
        for (IElement<?> element : getElements()) {
            ITypedIngredient<?> typedIngredient = element.getTypedIngredient();
            if (typedIngredient.getType() == ingredientType) {
                ingredients.add((T) typedIngredient.getIngredient());
            }
        }
        return ingredients;
    }

    private Stream<ITypedIngredient<?>> getIngredientListUncached(String filterText) {
        List<SearchTokens> searchTokens = Arrays.stream(filterText.split("\\|"))
                .map(this::parseSearchTokens)
                .filter(tokens -> !tokens.toSearch.isEmpty() || !tokens.toRemove.isEmpty())
                .toList();
        Stream<IListElement<?>> elementStream;
        if (searchTokens.isEmpty()) {
            elementStream = this.elementSearch.getAllIngredients().stream();
        } else {
            elementStream = searchTokens.stream()
                    .map(this::getSearchResults)
                    .flatMap(Set::stream)
                    .distinct();
        }
        return elementStream
                .filter(IListElement::isVisible)
                .sorted(ingredientComparator)
                .map(IListElement::getTypedIngredient);
    }

    private record SearchTokens(List<ElementPrefixParser.TokenInfo> toSearch, List<ElementPrefixParser.TokenInfo> toRemove) {
    }

    private SearchTokens parseSearchTokens(String filterText) {
        SearchTokens searchTokens = new SearchTokens(new ArrayList<>(), new ArrayList<>());
        Matcher matcher = FILTER_SPLIT_PATTERN.matcher(filterText);
        while (matcher.find()) {
            String string = matcher.group(1);
            boolean remove = string.startsWith("-");
            if (remove) {
                string = string.substring(1);
            }
            string = QUOTE_PATTERN.matcher(string).replaceAll("");
            if (!string.isEmpty()) {
                elementPrefixParser.parseToken(string)
                        .ifPresent(token -> (remove ? searchTokens.toRemove : searchTokens.toSearch).add(token));
            }
        }
        return searchTokens;
    }

    private Set<IListElement<?>> getSearchResults(SearchTokens searchTokens) {
        List<Set<IListElement<?>>> resultsPerToken = searchTokens.toSearch.stream()
                .map(this.elementSearch::getSearchResults)
                .toList();
        Set<IListElement<?>> results = intersection(resultsPerToken);
        if (results.isEmpty() && !searchTokens.toRemove.isEmpty()) {
            results.addAll(this.elementSearch.getAllIngredients());
        }
        for (ElementPrefixParser.TokenInfo tokenInfo : searchTokens.toRemove) {
            results.removeAll(this.elementSearch.getSearchResults(tokenInfo));
        }
        return results;
    }

    /**
     * The elements that are in every set.
     */
    private static <T> Set<T> intersection(List<Set<T>> sets) {
        Set<T> smallest = sets.stream().min(Comparator.comparing(Set::size)).orElseGet(Set::of);
        Set<T> results = Collections.newSetFromMap(new IdentityHashMap<>());
        results.addAll(smallest);
        for (Set<T> set : sets) {
            if (set != smallest) {
                results.retainAll(set);
            }
        }
        return results;
    }

    private record IngredientElement<T>(ITypedIngredient<T> getTypedIngredient) implements IElement<T> {
        IngredientElement(IListElement<T> element) {
            this(element.getTypedIngredient());
        }
    }
}
