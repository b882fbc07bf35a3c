package mezz.jei.gui.ingredients;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.config.IIngredientFilterConfig;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for JEI's searchable facts of a list element.
 */
public interface IListElementInfo<V> {
    List<String> getNames();

    String getModNameForSorting();

    List<String> getModNames();

    List<String> getModIds();

    Set<String> getTooltipStrings(IIngredientFilterConfig config, IIngredientManager ingredientManager);

    Collection<String> getTagStrings(IIngredientManager ingredientManager);

    Stream<ResourceLocation> getTagIds(IIngredientManager ingredientManager);

    Iterable<Integer> getColors(IIngredientManager ingredientManager);

    Collection<String> getCreativeTabsStrings(IIngredientManager ingredientManager);

    ResourceLocation getResourceLocation();

    IListElement<V> getElement();

    ITypedIngredient<V> getTypedIngredient();

    int getCreatedIndex();
}
