/*
 * Routes IngredientSlotBuilder.addIngredients through RecipeIngredientBatches. Both the typed-list
 * call and the class_1856 display call are redirected, and each redirect returns the helper's
 * acceptor to the original call site.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.library.gui.recipes.supplier.builder.IngredientSlotBuilder;
import mezz.jei.library.ingredients.DisplayIngredientAcceptor;
import mezz.jei.library.ingredients.SimpleIngredientAcceptor;

import net.minecraft.class_1856;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.RecipeIngredientBatches;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = IngredientSlotBuilder.class, remap = false)
public abstract class IngredientSlotBuilderMixin {
    /**
     * Takes over the SimpleIngredientAcceptor.addIngredients call with the same acceptor, type and
     * value list. JEI's code continues with whatever acceptor RecipeIngredientBatches.add returns.
     */
    @Redirect(method = "addIngredients", at = @At(value = "INVOKE", target = "Lmezz/jei/library/ingredients/SimpleIngredientAcceptor;addIngredients(Lmezz/jei/api/ingredients/IIngredientType;Ljava/util/List;)Lmezz/jei/library/ingredients/SimpleIngredientAcceptor;"))
    private <T> SimpleIngredientAcceptor jeirewired$appendSingleInput(
            final SimpleIngredientAcceptor acceptor,
            final IIngredientType<T> type,
            final List<T> values
    ) {
        return RecipeIngredientBatches.add(acceptor, type, values);
    }

    /**
     * Same handling for the display acceptor. The single class_1856 value goes to
     * RecipeIngredientBatches.addDisplay.
     */
    @Redirect(method = "addIngredients", at = @At(value = "INVOKE", target = "Lmezz/jei/library/ingredients/DisplayIngredientAcceptor;addIngredients(Lnet/minecraft/class_1856;)Lmezz/jei/library/ingredients/DisplayIngredientAcceptor;"))
    private DisplayIngredientAcceptor jeirewired$appendSingleDisplayInput(
            final DisplayIngredientAcceptor acceptor,
            final class_1856 ingredient
    ) {
        return RecipeIngredientBatches.addDisplay(acceptor, ingredient);
    }
}
