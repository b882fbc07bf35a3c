package mezz.jei.gui.search;

import java.util.Collection;
import java.util.Set;

import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;

/**
 * Stand-in for JEI's element search, with the add forms of JEI for 1.20.1 and of later JEI (which
 * pass the ingredient manager).
 */
public interface IElementSearch {
    void add(IListElementInfo<?> info);

    <T> void add(IListElementInfo<T> info, IIngredientManager ingredientManager);

    void addAll(Collection<IListElementInfo<?>> infos);

    void addAll(Collection<IListElementInfo<?>> infos, IIngredientManager ingredientManager);

    Collection<IListElement<?>> getAllIngredients();

    Set<IListElement<?>> getSearchResults(ElementPrefixParser.TokenInfo tokenInfo);
}
