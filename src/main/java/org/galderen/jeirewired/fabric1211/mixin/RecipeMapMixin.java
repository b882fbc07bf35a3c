/*
 * Unless the posting index is switched off, RecipeMap storage is replaced with a
 * RecipePostingPipeline keyed by recipe type, ingredient type and ingredient uid. addRecipe and
 * addCatalystForCategory write to it. getRecipes, getRecipeTypes and isCatalystForRecipeCategory
 * read from it, and compact compacts it. Uids come from the ingredient manager's helper with
 * UidContext.Recipe, so a read finds an entry only if it computes the same uid the write did. When
 * the flag is off, every hook returns at once and the original methods run.
 */
package org.galderen.jeirewired.fabric1211.mixin;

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

import org.galderen.jeirewired.fabric1211.shared.jeirewired.IngredientSupplierBridge;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.RecipePostingPipeline;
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
     * The shadowed role fixes which side of each recipe's ingredients this map indexes.
     */
    @Shadow
    @Final
    private IIngredientManager ingredientManager;

    @Shadow
    @Final
    private RecipeIngredientRole role;

    /**
     * Treats every pair of recipe types as equal; it is the comparator handed to the pipeline's
     * categories lookup.
     */
    @Unique
    private final Comparator<RecipeType<?>> recipeTypeComparator = (left, right) -> 0;

    /**
     * Builds the uid used as the posting key from the ingredient's own type helper.
     */
    @Unique
    private <T> Object getIngredientUid(ITypedIngredient<T> ingredient) {
        return this.ingredientManager.getIngredientHelper(ingredient.getType()).getUid(ingredient, UidContext.Recipe);
    }

    /**
     * Read once at class load; Boolean.getBoolean is true only for the value "true", ignoring
     * case, so postings stay on unless -Djeirewired.disablePostingIndex=true is set.
     */
    @Unique
    private static final boolean JEIREWIRED_POSTINGS = !Boolean.getBoolean("jeirewired.disablePostingIndex");
    @Unique
    private final RecipePostingPipeline<RecipeType<?>, Object> jeirewired$postings = new RecipePostingPipeline<>();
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
        if (this.jeirewired$uidReader == null) {
            // Created on the first addRecipe and then reused for every later call, instead of
            // building a new method reference each time.
            this.jeirewired$uidReader = this::getIngredientUid;
        }
        // Only ingredients of this map's role are taken from the supplier.
        Collection<ITypedIngredient<?>> ingredients = IngredientSupplierBridge.ingredients(supplier, this.role);
        // The type reader and uid reader let the pipeline compute keys itself for each ingredient
        // it receives.
        this.jeirewired$postings.add(category, recipe, ingredients, ITypedIngredient::getType, this.jeirewired$uidReader);
        // Cancelling skips the original insertion, so the recipe exists only in the pipeline.
        callback.cancel();
    }

    @Inject(method = "getRecipes(Lmezz/jei/api/recipe/RecipeType;Lmezz/jei/api/ingredients/ITypedIngredient;)Ljava/util/List;", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$readPostings(RecipeType<T> category, ITypedIngredient<?> ingredient, CallbackInfoReturnable<List<T>> callback) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        // Casting to its own type returns null when the ingredient does not match its type; that
        // case answers an empty list without a lookup.
        ITypedIngredient<?> cast = ingredient.cast(ingredient.getType());
        if (cast == null) {
            callback.setReturnValue(List.of());
            return;
        }
        // The key uses ingredient.getType() with the uid of the cast value, matching how addRecipe
        // keyed it; the cast to List<T> is unchecked.
        List<T> recipes = (List<T>) this.jeirewired$postings.recipes(category, ingredient.getType(), this.getIngredientUid(cast));
        callback.setReturnValue(recipes);
    }

    @Inject(method = "getRecipeTypes", at = @At("HEAD"), cancellable = true)
    private void jeirewired$readCategories(ITypedIngredient<?> ingredient, CallbackInfoReturnable<Stream<RecipeType<?>>> callback) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        // Unlike getRecipes, no cast check is done here; the uid is read straight from the given
        // ingredient.
        callback.setReturnValue(this.jeirewired$postings.categories(ingredient.getType(), this.getIngredientUid(ingredient), this.recipeTypeComparator));
    }

    @Inject(method = "addCatalystForCategory", at = @At("HEAD"), cancellable = true)
    private void jeirewired$addCatalyst(RecipeType<?> category, ITypedIngredient<?> ingredient, CallbackInfo callback) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        // Catalysts are stored beside the recipe postings, and the original catalyst storage is
        // skipped.
        this.jeirewired$postings.addCatalyst(category, ingredient.getType(), this.getIngredientUid(ingredient));
        callback.cancel();
    }

    @Inject(method = "isCatalystForRecipeCategory(Lmezz/jei/api/recipe/RecipeType;Lmezz/jei/api/ingredients/ITypedIngredient;)Z", at = @At("HEAD"), cancellable = true)
    private void jeirewired$hasCatalyst(RecipeType<?> category, ITypedIngredient<?> ingredient, CallbackInfoReturnable<Boolean> callback) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        ITypedIngredient<?> cast = ingredient.cast(ingredient.getType());
        // A null cast short-circuits to false before any uid is computed.
        callback.setReturnValue(cast != null
                && this.jeirewired$postings.isCatalyst(category, ingredient.getType(), this.getIngredientUid(cast)));
    }

    @Inject(method = "compact", at = @At("HEAD"), cancellable = true)
    private void jeirewired$compactPostings(CallbackInfo callback) {
        if (!JEIREWIRED_POSTINGS) {
            return;
        }
        // Only the pipeline is compacted, since original storage was never filled.
        this.jeirewired$postings.compact();
        callback.cancel();
    }

}
