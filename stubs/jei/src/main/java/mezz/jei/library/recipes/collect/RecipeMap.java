package mezz.jei.library.recipes.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientSupplier;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IIngredientManager;

/**
 * Stand-in for JEI's RecipeMap: links recipes, recipe types and catalysts to the recipe uids of
 * the ingredients of one role.
 */
public class RecipeMap {
    private final Map<RecipeType<?>, Map<Object, List<Object>>> recipes = new HashMap<>();
    private final Map<Object, Set<RecipeType<?>>> recipeTypes = new HashMap<>();
    private final Map<Object, Set<RecipeType<?>>> catalystRecipeTypes = new HashMap<>();
    private final Comparator<RecipeType<?>> recipeTypeComparator;
    private final IIngredientManager ingredientManager;
    private final RecipeIngredientRole role;

    public RecipeMap(Comparator<RecipeType<?>> recipeTypeComparator, IIngredientManager ingredientManager, RecipeIngredientRole role) {
        this.recipeTypeComparator = recipeTypeComparator;
        this.ingredientManager = ingredientManager;
        this.role = role;
    }

    public <T> Stream<RecipeType<?>> getRecipeTypes(ITypedIngredient<T> ingredient) {
        Object uid = getIngredientUid(ingredient);
        return Stream.concat(recipeTypes.getOrDefault(uid, Set.of()).stream(), catalystRecipeTypes.getOrDefault(uid, Set.of()).stream())
                .sorted(recipeTypeComparator);
    }

    public <T> void addCatalystForCategory(RecipeType<?> recipeType, ITypedIngredient<T> ingredient) {
        catalystRecipeTypes.computeIfAbsent(getIngredientUid(ingredient), uid -> new LinkedHashSet<>()).add(recipeType);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getRecipes(RecipeType<T> recipeType, ITypedIngredient<?> ingredient) {
        return (List<T>) List.copyOf(recipes.getOrDefault(recipeType, Map.of()).getOrDefault(getIngredientUid(ingredient), List.of()));
    }

    public <T> boolean isCatalystForRecipeCategory(RecipeType<T> recipeType, ITypedIngredient<?> ingredient) {
        return catalystRecipeTypes.getOrDefault(getIngredientUid(ingredient), Set.of()).contains(recipeType);
    }

    public <T> void addRecipe(RecipeType<T> recipeType, T recipe, IIngredientSupplier ingredientSupplier) {
        Collection<ITypedIngredient<?>> ingredients = ingredientSupplier.getIngredients(this.role);
        for (ITypedIngredient<?> ingredient : ingredients) {
            Object uid = getIngredientUid(ingredient);
            recipeTypes.computeIfAbsent(uid, key -> new LinkedHashSet<>()).add(recipeType);
            List<Object> recipesOfUid = recipes.computeIfAbsent(recipeType, key -> new LinkedHashMap<>()).computeIfAbsent(uid, key -> new ArrayList<>());
            if (!recipesOfUid.contains(recipe)) {
                recipesOfUid.add(recipe);
            }
        }
    }

    public void compact() {
    }

    private <T> Object getIngredientUid(ITypedIngredient<T> typedIngredient) {
        IIngredientType<T> type = typedIngredient.getType();
        IIngredientHelper<T> ingredientHelper = ingredientManager.getIngredientHelper(type);
        return ingredientHelper.getUid(typedIngredient, UidContext.Recipe);
    }
}
