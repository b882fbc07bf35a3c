/*
 * Replaces RecipeMap's own indexing with a per-instance RecipePostingPipeline keyed by recipe
 * type, ingredient type and ingredient UID. Recipe and catalyst additions are stored in the
 * pipeline and then cancelled, so lookups, catalyst checks and compaction are all served from the
 * pipeline as well. Every hook reads the same startup flag, so either all of them take over or
 * none do. UIDs always come from the ingredient helper with UidContext.Recipe, which keeps the
 * keys written on add equal to the keys used on read.
 */
package org.galderen.jeirewired.neo1211.mixin;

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

import org.galderen.jeirewired.neo1211.shared.jeirewired.IngredientSupplierBridge;
import org.galderen.jeirewired.neo1211.shared.jeirewired.RecipePostingPipeline;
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
    @Shadow
    @Final
    private IIngredientManager ingredientManager;

    @Shadow
    @Final
    private RecipeIngredientRole role;

    /**
     * Treats every pair of recipe types as equal; it is passed to the pipeline's category lookup.
     */
    @Unique
    private final Comparator<RecipeType<?>> jeirewired$categoryOrder = (left, right) -> 0;

    /**
     * Read once at class load. It is true unless the system property
     * jeirewired.disablePostingIndex is "true" (case-insensitive), so changing the property later
     * has no effect.
     */
    @Unique
    private static final boolean JEIREWIRED_POSTINGS = !Boolean.getBoolean("jeirewired.disablePostingIndex");

    @Unique
    private final RecipePostingPipeline<RecipeType<?>, Object> jeirewired$postings = new RecipePostingPipeline<>();

    /**
     * Single source of ingredient keys; the add, read and catalyst paths must all use it, or
     * lookups would miss entries.
     */
    @Unique
    private <V> Object jeirewired$uid(ITypedIngredient<V> ingredient) {
        return this.ingredientManager.getIngredientHelper(ingredient.getType()).getUid(ingredient, UidContext.Recipe);
    }

    /**
     * Created lazily on the first addRecipe and then reused, so each addition does not build a new
     * method reference.
     */
    @Unique
    private Function<ITypedIngredient<?>, Object> jeirewired$uidReader;

    @Inject(method = "addRecipe", at = @At("HEAD"), cancellable = true)
    private void jeirewired$appendPostings(RecipeType<?> category, Object recipe, @Coerce Object supplier, CallbackInfo ci) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        if (jeirewired$uidReader == null) {
            jeirewired$uidReader = this::jeirewired$uid;
        }
        // Only the ingredients for this map's role are collected from the supplier.
        Collection<ITypedIngredient<?>> values = IngredientSupplierBridge.ingredients(supplier, role);
        jeirewired$postings.add(category, recipe, values, ITypedIngredient::getType, jeirewired$uidReader);
        // Cancelling skips the original addRecipe body, which is why every read below must also go
        // through the pipeline.
        ci.cancel();
    }

    @Unique
    private Map<Object, ?> jeirewired$itemSubtypes;

    @Unique
    private boolean jeirewired$resolved;

    @Inject(method = "getRecipes(Lmezz/jei/api/recipe/RecipeType;Lmezz/jei/api/ingredients/ITypedIngredient;)Ljava/util/List;", at = @At("HEAD"), cancellable = true)
    private <V> void jeirewired$readPostings(RecipeType<V> category, ITypedIngredient<?> ingredient, CallbackInfoReturnable<List<V>> cir) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        // Casts the ingredient to its own type. When that yields null, the answer is an empty list
        // rather than a lookup.
        ITypedIngredient<?> value = ingredient.cast(ingredient.getType());
        if (value == null) {
            cir.setReturnValue(List.of());
            return;
        }
        // Unchecked cast: the pipeline is keyed by RecipeType<?> and stores recipes as plain
        // Objects.
        cir.setReturnValue((List<V>) jeirewired$postings.recipes(category, ingredient.getType(), jeirewired$uid(value)));
    }

    @Inject(method = "getRecipeTypes", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCategories(ITypedIngredient<?> ingredient, CallbackInfoReturnable<Stream<RecipeType<?>>> cir) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        // Unlike getRecipes, no cast is attempted before computing the UID here.
        cir.setReturnValue(jeirewired$postings.categories(ingredient.getType(), jeirewired$uid(ingredient), this.jeirewired$categoryOrder));
    }

    @Inject(method = "addCatalystForCategory", at = @At("HEAD"), cancellable = true)
    private void jeirewired$addCatalyst(RecipeType<?> category, ITypedIngredient<?> ingredient, CallbackInfo ci) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        jeirewired$postings.addCatalyst(category, ingredient.getType(), jeirewired$uid(ingredient));
        // Cancelled so the catalyst is recorded only in the pipeline, which is what hasCatalyst
        // reads.
        ci.cancel();
    }

    @Inject(method = "isCatalystForRecipeCategory(Lmezz/jei/api/recipe/RecipeType;Lmezz/jei/api/ingredients/ITypedIngredient;)Z", at = @At("HEAD"), cancellable = true)
    private void jeirewired$hasCatalyst(RecipeType<?> category, ITypedIngredient<?> ingredient, CallbackInfoReturnable<Boolean> cir) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        ITypedIngredient<?> value = ingredient.cast(ingredient.getType());
        // A null cast answers false without consulting the pipeline.
        cir.setReturnValue(value != null && jeirewired$postings.isCatalyst(category, ingredient.getType(), jeirewired$uid(value)));
    }

    @Inject(method = "compact", at = @At("HEAD"), cancellable = true)
    private void jeirewired$compactPostings(CallbackInfo ci) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        // Compaction is left entirely to the pipeline; the original compact is skipped, just as
        // the original additions were.
        jeirewired$postings.compact();
        ci.cancel();
    }

}
