/*
 * Moves RecipeMap's recipe and catalyst bookkeeping into a RecipePostingPipeline keyed by recipe
 * type, ingredient type and ingredient UID, unless the system property
 * jeirewired.disablePostingIndex is true. While the flag is on, addRecipe, addCatalystForCategory
 * and compact are cancelled after updating the pipeline, and getRecipes, getRecipeTypes and
 * isCatalystForRecipeCategory answer from it. Separately, and whatever the flag, getIngredientUid
 * is intercepted to return an item-subtype UID from RecipeItemUid when one is found. Because
 * writes and reads both compute UIDs through that same method, their keys agree.
 */
package org.galderen.jeirewired.mixin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.library.recipes.collect.RecipeMap;

import org.galderen.jeirewired.RecipeItemUid;
import org.galderen.shared.jeirewired.IngredientSupplierBridge;
import org.galderen.shared.jeirewired.RecipePostingPipeline;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RecipeMap.class, remap = false)
public abstract class RecipeMapMixin {
    /**
     * Read once at class initialisation. Boolean.getBoolean is true only for the value "true"
     * (case ignored), so the index is on by default.
     */
    @Unique
    private static final boolean JEIREWIRED_POSTINGS = !Boolean.getBoolean("jeirewired.disablePostingIndex");

    /**
     * There is one pipeline per RecipeMap, shared by every hook below. Its second type parameter
     * is Object because recipes of all types are stored together.
     */
    @Unique
    private final RecipePostingPipeline<RecipeType<?>, Object> jeirewired$postings = new RecipePostingPipeline<>();

    /**
     * A method reference to the shadowed getIngredientUid, bound on the first addRecipe and then
     * reused, so later adds do not each allocate a new function.
     */
    @Unique
    private Function<ITypedIngredient<?>, Object> jeirewired$uidReader;

    /**
     * This is null both before resolution and when RecipeItemUid.itemSubtypes returned null;
     * jeirewired$resolved tells the two cases apart.
     */
    @Unique
    private Map<Object, ?> jeirewired$itemSubtypes;

    @Unique
    private boolean jeirewired$resolved;

    /**
     * Returns 0 for every pair, so the pipeline is handed a comparator that treats all recipe
     * types as equal.
     */
    @Unique
    private final Comparator<RecipeType<?>> recipeTypeComparator = (left, right) -> 0;

    @Shadow
    @Final
    private RecipeIngredientRole role;

    @Shadow
    @Final
    private IIngredientManager ingredientManager;

    /**
     * Shadowed so the hooks call the target's getIngredientUid, which itself passes through
     * jeirewired$itemUid below.
     */
    @Shadow
    private <T> Object getIngredientUid(ITypedIngredient<T> typedIngredient) {
        throw new AssertionError();
    }

    // Records the recipe in the posting index instead of JEI's own map
    @Inject(method = "addRecipe", at = @At("HEAD"), cancellable = true)
    private void jeirewired$appendPostings(
        RecipeType<?> recipeCategory,
        Object recipe,
        @Coerce Object recipeSupplier,
        CallbackInfo callback
    ) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        if (jeirewired$uidReader == null) {
            jeirewired$uidReader = this::getIngredientUid;
        }
        // The supplier is coerced to Object, so the mixin never names its class.
        // IngredientSupplierBridge extracts only the ingredients for this map's role.
        Collection<ITypedIngredient<?>> ingredients = IngredientSupplierBridge.ingredients(recipeSupplier, this.role);
        // The type and UID functions given here produce the same keys the read hooks later pass,
        // which is what lets getRecipes and getRecipeTypes find this recipe.
        jeirewired$postings.add(recipeCategory, recipe, ingredients, ITypedIngredient::getType, jeirewired$uidReader);
        // Cancelling skips JEI's own addRecipe body, so the recipe is stored only in the pipeline.
        callback.cancel();
    }

    @Inject(method = "getRecipes(Lmezz/jei/api/recipe/RecipeType;Lmezz/jei/api/ingredients/ITypedIngredient;)Ljava/util/List;", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$readPostings(
        RecipeType<T> recipeCategory,
        ITypedIngredient<?> typedIngredient,
        CallbackInfoReturnable<List<T>> callback
    ) {
        if (JEIREWIRED_POSTINGS) {
            // If cast returns null, the caller gets an immutable empty list and the pipeline is
            // not consulted.
            ITypedIngredient<?> ingredient = typedIngredient.cast(typedIngredient.getType());
            if (ingredient == null) {
                callback.setReturnValue(List.of());
                return;
            }
            // The unchecked cast relies on recipes being stored under the RecipeType they were
            // added with.
            List<T> result = (List<T>) jeirewired$postings.recipes(
                recipeCategory,
                typedIngredient.getType(),
                getIngredientUid(ingredient)
            );
            // When the flag is off, no return value is set and JEI's method runs normally.
            callback.setReturnValue(result);
        }
    }

    @Inject(method = "getRecipeTypes", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCategories(
        ITypedIngredient<?> typedIngredient,
        CallbackInfoReturnable<Stream<RecipeType<?>>> callback
    ) {
        if (JEIREWIRED_POSTINGS) {
            // No cast check is made here; the UID is computed from the ingredient exactly as
            // given, and the pipeline receives the all-zero comparator.
            callback.setReturnValue(jeirewired$postings.categories(
                typedIngredient.getType(),
                getIngredientUid(typedIngredient),
                recipeTypeComparator
            ));
        }
    }

    @Inject(method = "addCatalystForCategory", at = @At("HEAD"), cancellable = true)
    private void jeirewired$addCatalyst(RecipeType<?> recipeCategory, ITypedIngredient<?> catalyst, CallbackInfo callback) {
        if (JEIREWIRED_POSTINGS) {
            // Catalysts are recorded in the same pipeline as recipes, under the same type-and-UID
            // keys, and are read back through isCatalyst.
            jeirewired$postings.addCatalyst(recipeCategory, catalyst.getType(), getIngredientUid(catalyst));
            callback.cancel();
        }
    }

    @Inject(method = "isCatalystForRecipeCategory(Lmezz/jei/api/recipe/RecipeType;Lmezz/jei/api/ingredients/ITypedIngredient;)Z", at = @At("HEAD"), cancellable = true)
    private void jeirewired$hasCatalyst(
        RecipeType<?> recipeCategory,
        ITypedIngredient<?> ingredient,
        CallbackInfoReturnable<Boolean> callback
    ) {
        if (JEIREWIRED_POSTINGS) {
            ITypedIngredient<?> typedIngredient = ingredient.cast(ingredient.getType());
            // If the cast result is null, the && short-circuits to false before any UID is
            // computed.
            callback.setReturnValue(
                typedIngredient != null
                    && jeirewired$postings.isCatalyst(recipeCategory, ingredient.getType(), getIngredientUid(typedIngredient))
            );
        }
    }

    @Inject(method = "compact", at = @At("HEAD"), cancellable = true)
    private void jeirewired$compactPostings(CallbackInfo callback) {
        if (JEIREWIRED_POSTINGS) {
            // JEI's compact is cancelled after compacting the pipeline, since JEI's own storage
            // was never filled by the cancelled add methods.
            jeirewired$postings.compact();
            callback.cancel();
        }
    }

    // Item subtype lookup is resolved once; without it JEI's own UID is used
    @Inject(method = "getIngredientUid", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$itemUid(ITypedIngredient<T> typedIngredient, CallbackInfoReturnable<Object> callback) {
        // The subtype map is fetched on the first UID request and cached, null result included, so
        // a failed lookup is never retried.
        if (!jeirewired$resolved) {
            jeirewired$itemSubtypes = RecipeItemUid.itemSubtypes(ingredientManager);
            jeirewired$resolved = true;
        }
        // With no subtype map, returning without a value leaves JEI's own UID computation in
        // place.
        if (jeirewired$itemSubtypes == null) {
            return;
        }
        Object uid = RecipeItemUid.find(typedIngredient, jeirewired$itemSubtypes);
        // A null from find also falls back to JEI's UID, so only ingredients RecipeItemUid
        // recognises get the replacement UID.
        if (uid != null) {
            callback.setReturnValue(uid);
        }
    }
}
