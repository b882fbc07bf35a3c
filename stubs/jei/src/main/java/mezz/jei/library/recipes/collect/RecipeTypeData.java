package mezz.jei.library.recipes.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.recipe.category.IRecipeCategory;

/**
 * Stand-in for JEI's recipes of one category, those of them that are hidden, and their focus links.
 */
public class RecipeTypeData<T> {
    private final IRecipeCategory<T> recipeCategory;
    private final List<T> recipes = new ArrayList<>();
    private final Set<T> hiddenRecipes = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<T, List<?>> focusLinks = new IdentityHashMap<>();

    public RecipeTypeData(IRecipeCategory<T> recipeCategory) {
        this.recipeCategory = recipeCategory;
    }

    public IRecipeCategory<T> getRecipeCategory() {
        return recipeCategory;
    }

    public List<T> getRecipes() {
        return Collections.unmodifiableList(recipes);
    }

    public void addRecipes(Collection<T> recipes) {
        this.recipes.addAll(recipes);
    }

    public Set<T> getHiddenRecipes() {
        return hiddenRecipes;
    }

    /**
     * Stores the focus-linked slot groups of one recipe; an empty list means the recipe has none.
     */
    public void addFocusLinks(T recipe, List<?> links) {
        focusLinks.put(recipe, links);
    }

    public List<?> getFocusLinks(T recipe) {
        return focusLinks.get(recipe);
    }
}
