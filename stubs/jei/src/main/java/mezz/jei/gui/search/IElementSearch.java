package mezz.jei.gui.search;

import java.util.Collection;
import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;

/**
 * Stand-in for JEI's element search.
 */
public interface IElementSearch {
    <T> void add(IListElementInfo<T> info, IIngredientManager ingredientManager);

    void addAll(Collection<IListElementInfo<?>> infos);

    Collection<IListElement<?>> getAllIngredients();

    Set<IListElement<?>> getSearchResults(ElementPrefixParser.TokenInfo tokenInfo);
}
