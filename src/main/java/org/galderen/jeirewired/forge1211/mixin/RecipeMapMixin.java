/*
 * Feeds RecipeMap's addRecipe and addCatalystForCategory into a RecipePostingPipeline and cancels
 * the originals. getRecipes, getRecipeTypes, isCatalystForRecipeCategory and compact then answer
 * from the same pipeline. The flag is read once into a static final field, so within a run all six
 * hooks either take over together or all defer to RecipeMap. Every posting and lookup keys an
 * ingredient by its type plus the UID its helper reports in UidContext.Recipe.
 */
package org.galderen.jeirewired.forge1211.mixin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.library.recipes.collect.RecipeMap;

import org.galderen.jeirewired.forge1211.shared.jeirewired.IngredientSupplierBridge;
import org.galderen.jeirewired.forge1211.shared.jeirewired.RecipePostingPipeline;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Indexes recipes and catalysts by category, ingredient type and ingredient UID,
 * unless the posting index is disabled by system property.
 */
@Mixin(value = RecipeMap.class, remap = false)
public abstract class RecipeMapMixin {
    /**
     * Supplies the ingredient helper used to compute every UID.
     */
    @Shadow
    @Final
    private IIngredientManager ingredientManager;

    /**
     * Tells IngredientSupplierBridge which of a recipe's ingredient roles this map indexes.
     */
    @Shadow
    @Final
    private RecipeIngredientRole role;

    /**
     * Treats every pair of recipe types as equal. Handed to the pipeline when listing categories,
     * it imposes no ordering of its own.
     */
    @Unique
    private final Comparator<RecipeType<?>> recipeTypeComparator = (left, right) -> 0;

    @Unique
    private <T> Object getIngredientUid(ITypedIngredient<T> ingredient) {
        // Indexing and lookup both go through this helper and context, so a lookup finds a posting
        // only when the two UIDs compare equal.
        return ingredientManager.getIngredientHelper(ingredient.getType()).getUid(ingredient, UidContext.Recipe);
    }

    /**
     * Setting -Djeirewired.disablePostingIndex=true makes every hook below return at once, leaving
     * RecipeMap's original behavior in place.
     */
    @Unique
    private static final boolean JEIREWIRED_POSTINGS = !Boolean.getBoolean("jeirewired.disablePostingIndex");

    @Unique
    private final RecipePostingPipeline<RecipeType<?>, Object> jeirewired$postings = new RecipePostingPipeline<>();

    /**
     * Created lazily on the first addRecipe, so all later add calls reuse one Function instead of
     * allocating a method reference each time.
     */
    @Unique
    private Function<ITypedIngredient<?>, Object> jeirewired$uidReader;

    @Unique
    private Map<Object, ?> jeirewired$itemSubtypes;

    @Unique
    private boolean jeirewired$resolved;

    @Inject(method = "addRecipe", at = @At("HEAD"), cancellable = true)
    private void jeirewired$appendPostings(RecipeType<?> category, Object recipe, @Coerce Object supplier, CallbackInfo callback) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        if (jeirewired$uidReader == null) {
            jeirewired$uidReader = this::getIngredientUid;
        }
        // @Coerce lets the supplier arrive as Object. The bridge pulls out only the ingredients
        // for this map's role.
        Collection<ITypedIngredient<?>> ingredients = IngredientSupplierBridge.ingredients(supplier, role);
        jeirewired$postings.add(category, recipe, ingredients, ITypedIngredient::getType, jeirewired$uidReader);
        // Cancelling skips the original indexing, so RecipeMap's own structures receive nothing
        // while postings are on.
        callback.cancel();
    }

    @Inject(method = "getRecipes(Lmezz/jei/api/recipe/RecipeType;Lmezz/jei/api/ingredients/ITypedIngredient;)Ljava/util/List;", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$readPostings(RecipeType<T> category, ITypedIngredient<?> ingredient, CallbackInfoReturnable<List<T>> callback) {
        if (!JEIREWIRED_POSTINGS) return;
        ITypedIngredient<?> cast = ingredient.cast(ingredient.getType());
        // A null cast result short-circuits to an empty list before any UID is computed.
        if (cast == null) {
            callback.setReturnValue(List.of());
            return;
        }
        // The pipeline's result is typed for Object recipes; the double cast hands it back as
        // List<T>, unchecked.
        List<T> recipes = (List<T>) ((Object) jeirewired$postings.recipes(
                category, ingredient.getType(), getIngredientUid(cast)));
        callback.setReturnValue(recipes);
    }

    @Inject(method = "getRecipeTypes", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCategories(ITypedIngredient<?> ingredient, CallbackInfoReturnable<Stream<RecipeType<?>>> callback) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        // This path computes the UID from the ingredient as given, without the cast step used by
        // the recipe and catalyst lookups.
        callback.setReturnValue(jeirewired$postings.categories(
                ingredient.getType(), getIngredientUid(ingredient), recipeTypeComparator));
    }

    @Inject(method = "addCatalystForCategory", at = @At("HEAD"), cancellable = true)
    private void jeirewired$addCatalyst(RecipeType<?> category, ITypedIngredient<?> ingredient, CallbackInfo callback) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        // Catalysts share the same pipeline as recipes, keyed by category, ingredient type and
        // UID.
        jeirewired$postings.addCatalyst(
                category, ingredient.getType(), getIngredientUid(ingredient));
        callback.cancel();
    }

    @Inject(method = "isCatalystForRecipeCategory(Lmezz/jei/api/recipe/RecipeType;Lmezz/jei/api/ingredients/ITypedIngredient;)Z", at = @At("HEAD"), cancellable = true)
    private void jeirewired$hasCatalyst(RecipeType<?> category, ITypedIngredient<?> ingredient, CallbackInfoReturnable<Boolean> callback) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        ITypedIngredient<?> cast = ingredient.cast(ingredient.getType());
        // A null cast answers false without touching the pipeline.
        callback.setReturnValue(cast != null && jeirewired$postings.isCatalyst(
                category, ingredient.getType(), getIngredientUid(cast)));
    }

    @Inject(method = "compact", at = @At("HEAD"), cancellable = true)
    private void jeirewired$compactPostings(CallbackInfo callback) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        // Compaction applies to the postings, and the original compact is cancelled.
        jeirewired$postings.compact();
        callback.cancel();
    }
}
