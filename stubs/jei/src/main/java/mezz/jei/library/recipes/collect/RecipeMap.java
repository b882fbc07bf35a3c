package mezz.jei.library.recipes.collect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.IIngredientSupplier;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IIngredientManager;

/**
 * Stand-in for JEI's RecipeMap: the recipes of each type by the uid of their ingredients in one
 * role, and the recipe types each catalyst uid serves.
 */
public class RecipeMap {
    private final Map<RecipeType<?>, Map<Object, List<Object>>> recipes = new HashMap<>();
    private final Map<Object, Set<RecipeType<?>>> typesByUid = new HashMap<>();
    private final Map<Object, Set<RecipeType<?>>> catalystTypesByUid = new HashMap<>();
    private final IIngredientManager ingredientManager;
    private final RecipeIngredientRole role;

    public RecipeMap(IIngredientManager ingredientManager, RecipeIngredientRole role) {
        this.ingredientManager = ingredientManager;
        this.role = role;
    }

    public <T> Stream<RecipeType<?>> getRecipeTypes(ITypedIngredient<T> ingredient) {
        Object uid = getIngredientUid(ingredient);
        return Stream.concat(typesByUid.getOrDefault(uid, Set.of()).stream(), catalystTypesByUid.getOrDefault(uid, Set.of()).stream())
                .distinct();
    }

    public <T> void addCatalystForCategory(RecipeType<?> recipeType, ITypedIngredient<T> ingredient) {
        catalystTypesByUid.computeIfAbsent(getIngredientUid(ingredient), uid -> new LinkedHashSet<>()).add(recipeType);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getRecipes(RecipeType<T> recipeType, ITypedIngredient<?> ingredient) {
        return (List<T>) recipes.getOrDefault(recipeType, Map.of()).getOrDefault(getIngredientUid(ingredient), List.of());
    }

    public <T> boolean isCatalystForRecipeCategory(RecipeType<T> recipeType, ITypedIngredient<?> ingredient) {
        return catalystTypesByUid.getOrDefault(getIngredientUid(ingredient), Set.of()).contains(recipeType);
    }

    public <T> void addRecipe(RecipeType<T> recipeType, T recipe, IIngredientSupplier ingredientSupplier) {
        for (ITypedIngredient<?> ingredient : ingredientSupplier.getIngredients(role)) {
            Object uid = getIngredientUid(ingredient);
            List<Object> byUid = recipes.computeIfAbsent(recipeType, type -> new HashMap<>()).computeIfAbsent(uid, key -> new ArrayList<>());
            if (!byUid.contains(recipe)) {
                byUid.add(recipe);
            }
            typesByUid.computeIfAbsent(uid, key -> new LinkedHashSet<>()).add(recipeType);
        }
    }

    public void compact() {
    }

    private <T> Object getIngredientUid(ITypedIngredient<T> typedIngredient) {
        return ingredientManager.getIngredientHelper(typedIngredient.getType()).getUid(typedIngredient.getIngredient(), UidContext.Recipe);
    }
}
