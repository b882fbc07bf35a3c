/*
 * Replaces JEI's recipe lookup index with a posting pipeline keyed by recipe type, ingredient type
 * and ingredient uid, unless the system property jeirewired.disablePostingIndex is true. addRecipe
 * feeds the pipeline with the ingredients the recipe supplier holds for this map's role and
 * cancels JEI's own insert. getRecipes, getRecipeTypes and the catalyst check answer from the
 * pipeline, addCatalystForCategory writes to it, and compact compacts it in place of JEI's body.
 * Every uid comes from getIngredientUid, which is intercepted whether or not postings are on, so
 * that RecipeItemUid is tried first and JEI's own uid is the fallback.
 */
package org.galderen.jeirewired.fabric1201.mixin;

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

import org.galderen.jeirewired.fabric1201.RecipeItemUid;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.IngredientSupplierBridge;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.RecipePostingPipeline;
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

    @Shadow @Final
    private IIngredientManager ingredientManager;

    @Shadow @Final
    private RecipeIngredientRole role;

    @Shadow
    private <T> Object getIngredientUid(ITypedIngredient<T> typedIngredient) {
        throw new AssertionError();
    }

    /**
     * Read once at class load. Boolean.getBoolean is true only for the text "true" in any letter
     * case, so postings stay on unless that property is set.
     */
    @Unique
    private static final boolean JEIREWIRED_POSTINGS =
            !Boolean.getBoolean("jeirewired.disablePostingIndex");

    @Unique
    private final RecipePostingPipeline<RecipeType<?>, Object> jeirewired$postings = new RecipePostingPipeline<>();

    /**
     * Compares every pair of recipe types as equal; this is the comparator handed to categories
     * for getRecipeTypes.
     */
    @Unique
    private final Comparator<RecipeType<?>> recipeTypeComparator = (left, right) -> 0;

    @Inject(method = "addRecipe", at = @At("HEAD"), cancellable = true)
    private void jeirewired$appendPostings(
            RecipeType<?> recipeType,
            Object recipe,
            @Coerce Object recipeSupplier,
            CallbackInfo ci) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        // The method reference is built once per instance and reused for later recipes; calling it
        // still goes through the injected uid hook below.
        if (jeirewired$uidReader == null) {
            jeirewired$uidReader = this::getIngredientUid;
        }
        @SuppressWarnings("unchecked")
        Collection<ITypedIngredient<?>> ingredients =
                IngredientSupplierBridge.ingredients(recipeSupplier, role);
        jeirewired$postings.add(
                recipeType,
                recipe,
                ingredients,
                ITypedIngredient::getType,
                jeirewired$uidReader
        );
        // Cancelling skips JEI's own addRecipe body, so this recipe is indexed only in the
        // pipeline.
        ci.cancel();
    }

    @SuppressWarnings("unchecked")
    @Inject(method = "getRecipes(Lmezz/jei/api/recipe/RecipeType;Lmezz/jei/api/ingredients/ITypedIngredient;)Ljava/util/List;", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$readPostings(
            RecipeType<T> recipeType,
            ITypedIngredient<?> ingredient,
            CallbackInfoReturnable<List<T>> cir) {
        if (JEIREWIRED_POSTINGS) {
            // A null cast returns an empty list before any uid is computed.
            ITypedIngredient<?> casted = ingredient.cast(ingredient.getType());
            if (casted == null) {
                cir.setReturnValue(List.of());
                return;
            }
            // The pipeline holds recipes as Object, so the list is cast to the caller's T
            // unchecked.
            List<T> recipes = (List<T>) jeirewired$postings.recipes(
                    recipeType,
                    ingredient.getType(),
                    getIngredientUid(casted)
            );
            cir.setReturnValue(recipes);
        }
    }

    @Inject(method = "getRecipeTypes", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCategories(
            ITypedIngredient<?> ingredient,
            CallbackInfoReturnable<Stream<RecipeType<?>>> cir) {
        if (JEIREWIRED_POSTINGS) {
            cir.setReturnValue(jeirewired$postings.categories(
                    ingredient.getType(),
                    getIngredientUid(ingredient),
                    recipeTypeComparator
            ));
        }
    }

    @Inject(method = "addCatalystForCategory", at = @At("HEAD"), cancellable = true)
    private void jeirewired$addCatalyst(
            RecipeType<?> recipeType,
            ITypedIngredient<?> catalyst,
            CallbackInfo ci) {
        if (JEIREWIRED_POSTINGS) {
            jeirewired$postings.addCatalyst(
                    recipeType,
                    catalyst.getType(),
                    getIngredientUid(catalyst)
            );
            // JEI's own catalyst registration is skipped, so while postings are on, catalysts are
            // recorded only in the pipeline.
            ci.cancel();
        }
    }

    @Inject(method = "isCatalystForRecipeCategory(Lmezz/jei/api/recipe/RecipeType;Lmezz/jei/api/ingredients/ITypedIngredient;)Z", at = @At("HEAD"), cancellable = true)
    private void jeirewired$hasCatalyst(
            RecipeType<?> recipeType,
            ITypedIngredient<?> ingredient,
            CallbackInfoReturnable<Boolean> cir) {
        if (JEIREWIRED_POSTINGS) {
            ITypedIngredient<?> casted = ingredient.cast(ingredient.getType());
            // A null cast gives false without querying the pipeline, because && stops at its first
            // false operand.
            cir.setReturnValue(casted != null && jeirewired$postings.isCatalyst(
                    recipeType,
                    ingredient.getType(),
                    getIngredientUid(casted)
            ));
        }
    }

    @Inject(method = "compact", at = @At("HEAD"), cancellable = true)
    private void jeirewired$compactPostings(CallbackInfo ci) {
        if (JEIREWIRED_POSTINGS) {
            jeirewired$postings.compact();
            // Cancelling skips JEI's compact body, so only the pipeline is compacted.
            ci.cancel();
        }
    }

    /**
     * Set on the first addRecipe call with postings on, then reused for every later recipe in this
     * map.
     */
    @Unique private Function<ITypedIngredient<?>, Object> jeirewired$uidReader;

    /**
     * Subtype lookup fetched once per instance on the first uid request; while it is null, every
     * uid request falls through to JEI.
     */
    @Unique private Map<Object, ?> jeirewired$itemSubtypes;

    /**
     * Marks that the fetch has happened, so a null result is not fetched again on each call.
     */
    @Unique private boolean jeirewired$resolved;

    @Inject(method = "getIngredientUid", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$itemUid(
            ITypedIngredient<T> typedIngredient,
            CallbackInfoReturnable<Object> cir) {
        if (!jeirewired$resolved) {
            jeirewired$itemSubtypes = RecipeItemUid.itemSubtypes(ingredientManager);
            jeirewired$resolved = true;
        }
        if (jeirewired$itemSubtypes == null) {
            return;
        }
        Object uid = RecipeItemUid.find(typedIngredient, jeirewired$itemSubtypes);
        // A null from find leaves the call uncancelled, so JEI's own body computes the uid.
        if (uid != null) {
            cir.setReturnValue(uid);
        }
    }
}
