package mezz.jei.library.recipes.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.library.ingredients.IIngredientSupplier;

/**
 * Stand-in for JEI's RecipeMap: recipes and catalysts of one role, by ingredient uid.
 */
public class RecipeMap {
    private final Map<RecipeType<?>, Map<Object, List<Object>>> recipeTable = new HashMap<>();
    private final Map<Object, Set<RecipeType<?>>> ingredientUidToCategoryMap = new HashMap<>();
    private final Map<Object, Set<RecipeType<?>>> categoryCatalystUidToRecipeCategoryMap = new HashMap<>();
    private final Comparator<RecipeType<?>> recipeTypeComparator;
    private final IIngredientManager ingredientManager;
    private final RecipeIngredientRole role;

    public RecipeMap(Comparator<RecipeType<?>> recipeTypeComparator, IIngredientManager ingredientManager, RecipeIngredientRole role) {
        this.recipeTypeComparator = recipeTypeComparator;
        this.ingredientManager = ingredientManager;
        this.role = role;
    }

    public <T> Stream<RecipeType<?>> getRecipeTypes(ITypedIngredient<T> ingredient) {
        Object ingredientUid = getIngredientUid(ingredient);
        return Stream.concat(
                        ingredientUidToCategoryMap.getOrDefault(ingredientUid, Set.of()).stream(),
                        categoryCatalystUidToRecipeCategoryMap.getOrDefault(ingredientUid, Set.of()).stream())
                .sorted(recipeTypeComparator);
    }

    public <T> void addCatalystForCategory(RecipeType<?> recipeType, ITypedIngredient<T> ingredient) {
        categoryCatalystUidToRecipeCategoryMap.computeIfAbsent(getIngredientUid(ingredient), uid -> new LinkedHashSet<>()).add(recipeType);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getRecipes(RecipeType<T> recipeType, ITypedIngredient<?> ingredient) {
        Map<Object, List<Object>> recipes = recipeTable.getOrDefault(recipeType, Map.of());
        return (List<T>) List.copyOf(recipes.getOrDefault(getIngredientUid(ingredient), List.of()));
    }

    public <T> boolean isCatalystForRecipeCategory(RecipeType<T> recipeType, ITypedIngredient<?> ingredient) {
        return categoryCatalystUidToRecipeCategoryMap.getOrDefault(getIngredientUid(ingredient), Set.of()).contains(recipeType);
    }

    public <T> void addRecipe(RecipeType<T> recipeType, T recipe, IIngredientSupplier ingredientSupplier) {
        Set<Object> ingredientUids = new LinkedHashSet<>();
        Collection<ITypedIngredient<?>> ingredients = ingredientSupplier.getIngredients(this.role);
        for (ITypedIngredient<?> ingredient : ingredients) {
            ingredientUids.add(getIngredientUid(ingredient));
        }
        for (Object ingredientUid : ingredientUids) {
            ingredientUidToCategoryMap.computeIfAbsent(ingredientUid, uid -> new LinkedHashSet<>()).add(recipeType);
            recipeTable.computeIfAbsent(recipeType, type -> new HashMap<>())
                    .computeIfAbsent(ingredientUid, uid -> new ArrayList<>()).add(recipe);
        }
    }

    /**
     * Empty here, whereas JEI's RecipeMap compacts its stored maps at this point.
     */
    public void compact() {
    }

    private <T> Object getIngredientUid(ITypedIngredient<T> typedIngredient) {
        IIngredientHelper<T> ingredientHelper = ingredientManager.getIngredientHelper(typedIngredient.getType());
        return ingredientHelper.getUid(typedIngredient.getIngredient(), UidContext.Recipe);
    }
}
