package mezz.jei.gui.search;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.search.ISearchStorage;
import mezz.jei.common.search.CombinedSearchables;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.search.PrefixedSearchable;
import mezz.jei.common.search.SearchMode;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;

/**
 * Stand-in for JEI's element search: one storage per prefix. A token without a prefix searches
 * every prefix that needs none. In the form of later JEI, the elements are also kept by uid and
 * each search index is built once from all infos given to the constructor.
 */
public class ElementSearch implements IElementSearch {
    private final Map<PrefixInfo<IListElementInfo<?>, IListElement<?>>, PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> prefixedSearchables = new IdentityHashMap<>();
    private final CombinedSearchables<IListElement<?>> combinedSearchables = new CombinedSearchables<>();
    private final Map<Object, IListElement<?>> allElements = new HashMap<>();
    private final ElementPrefixParser elementPrefixParser;

    public ElementSearch(ElementPrefixParser elementPrefixParser) {
        this.elementPrefixParser = elementPrefixParser;
        for (PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo : elementPrefixParser.allPrefixInfos()) {
            ISearchStorage<IListElement<?>> storage = prefixInfo.createStorageBuilder().build();
            PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = new PrefixedSearchable<>(storage, prefixInfo);
            prefixedSearchables.put(prefixInfo, searchable);
            combinedSearchables.addSearchable(searchable);
        }
    }

    public ElementSearch(ElementPrefixParser elementPrefixParser, IIngredientManager ingredientManager, Collection<IListElementInfo<?>> infos) {
        this(elementPrefixParser, infos, ingredientManager);
    }

    public ElementSearch(ElementPrefixParser elementPrefixParser, Collection<IListElementInfo<?>> infos, IIngredientManager ingredientManager) {
        this(elementPrefixParser);
        for (IListElementInfo<?> info : infos) {
            allElements.put(getUid(info.getTypedIngredient(), ingredientManager), info.getElement());
        }
        for (ElementSearchIndex searchIndex : ElementSearchIndex.values()) {
            rebuildSearchIndex(searchIndex, infos);
        }
    }

    private static <T> Object getUid(ITypedIngredient<T> typedIngredient, IIngredientManager ingredientManager) {
        IIngredientHelper<T> ingredientHelper = ingredientManager.getIngredientHelper(typedIngredient.getType());
        return ingredientHelper.getUid(typedIngredient, UidContext.Ingredient);
    }

    private void rebuildSearchIndex(ElementSearchIndex searchIndex, Collection<IListElementInfo<?>> infos) {
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : prefixedSearchables.values()) {
            if (searchable.getMode() != SearchMode.DISABLED) {
                for (IListElementInfo<?> info : infos) {
                    for (String string : searchable.getStrings(info)) {
                        searchable.getSearchStorage().put(string, info.getElement());
                    }
                }
            }
        }
    }

    @Override
    public Set<IListElement<?>> getSearchResults(ElementPrefixParser.TokenInfo tokenInfo) {
        String token = tokenInfo.token();
        if (token.isEmpty()) {
            return Set.of();
        }
        Set<IListElement<?>> results = Collections.newSetFromMap(new IdentityHashMap<>());
        PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = prefixedSearchables.get(tokenInfo.prefixInfo());
        if (tokenInfo.prefixInfo() == ElementPrefixParser.NO_PREFIX || searchable == null || searchable.getMode() == SearchMode.DISABLED) {
            combinedSearchables.getSearchResults(token, results::addAll);
        } else {
            searchable.getSearchResults(token, results::addAll);
        }
        return results;
    }

    @Override
    public void add(IListElementInfo<?> info) {
        addAll(List.of(info));
    }

    @Override
    public <T> void add(IListElementInfo<T> info, IIngredientManager ingredientManager) {
        allElements.put(getUid(info.getTypedIngredient(), ingredientManager), info.getElement());
        add(info);
    }

    @Override
    public void addAll(Collection<IListElementInfo<?>> infos) {
        for (ElementSearchIndex searchIndex : ElementSearchIndex.values()) {
            rebuildSearchIndex(searchIndex, infos);
        }
    }

    @Override
    public void addAll(Collection<IListElementInfo<?>> infos, IIngredientManager ingredientManager) {
        for (IListElementInfo<?> info : infos) {
            add(info, ingredientManager);
        }
    }

    @Override
    public Collection<IListElement<?>> getAllIngredients() {
        Set<IListElement<?>> results = Collections.newSetFromMap(new IdentityHashMap<>());
        prefixedSearchables.get(ElementPrefixParser.NO_PREFIX).getAllElements(results::addAll);
        return results;
    }
}
