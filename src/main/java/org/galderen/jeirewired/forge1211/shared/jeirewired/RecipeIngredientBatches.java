/*
 * Adds recipe ingredients to JEI acceptors directly when the inputs are plain vanilla item stacks,
 * and falls back to the acceptor's own method otherwise. Both entry points require the exact JEI
 * acceptor and IngredientManager classes, reached through mixin accessors; add also requires a JDK
 * list implementation. When RegistrationWork.enabled() is true, any number of values is validated
 * as a batch; otherwise only single-element inputs take the fast path. Setting the system property
 * jeirewired.disableSingletonInputs to true turns every call into plain delegation.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.library.ingredients.DisplayIngredientAcceptor;
import mezz.jei.library.ingredients.IngredientManager;
import mezz.jei.library.ingredients.SimpleIngredientAcceptor;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import org.galderen.jeirewired.forge1211.mixin.DisplayIngredientAcceptorAccessor;
import org.galderen.jeirewired.forge1211.mixin.SimpleIngredientAcceptorAccessor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RecipeIngredientBatches {
    private static final Logger LOGGER = LogManager.getLogger(TypedIngredient.class);
    private static volatile boolean enabled = !Boolean.getBoolean("jeirewired.disableSingletonInputs");

    private RecipeIngredientBatches() {
    }

    public static <T> SimpleIngredientAcceptor add(SimpleIngredientAcceptor acceptor, IIngredientType<T> type, List<T> values) {
        // Any failed condition delegates unchanged; exact class checks exclude subclasses, whose
        // overrides must still run.
        if (!enabled
                || type != VanillaTypes.ITEM_STACK
                || values == null
                || acceptor.getClass() != SimpleIngredientAcceptor.class
                || !(acceptor instanceof SimpleIngredientAcceptorAccessor access)
                || access.jeirewired$ingredientManager() == null
                || access.jeirewired$ingredientManager().getClass() != IngredientManager.class
                || !nativeList(values)
                || values.size() != 1 && !RegistrationWork.enabled()) {
            return acceptor.addIngredients(type, values);
        }

        if (RegistrationWork.enabled()) {
            IIngredientHelper<T> helper = access.jeirewired$ingredientManager().getIngredientHelper(type);
            // Checked before isEmpty, so the common single-element case avoids the array. A null
            // validation result is skipped rather than added.
            if (values.size() == 1) {
                ITypedIngredient<T> value = validate(helper, type, values.get(0), true);
                if (value != null) {
                    access.jeirewired$ingredients().add(value);
                }
                return acceptor;
            }

            if (values.isEmpty()) {
                return acceptor;
            }
            // All values are validated before any is appended, so an exception midway leaves the
            // acceptor's list unchanged.
            ITypedIngredient<?>[] validated = new ITypedIngredient[values.size()];
            for (int i = 0; i < values.size(); i++) {
                validated[i] = validate(helper, type, values.get(i), true);
            }
            for (ITypedIngredient<?> value : validated) {
                if (value != null) {
                    access.jeirewired$ingredients().add(value);
                }
            }
            return acceptor;
        }

        // Reached only for one-element lists without RegistrationWork; a null element goes through
        // addIngredients so the acceptor handles it.
        T value = values.get(0);
        if (value != null) {
            return acceptor.addIngredient(type, value);
        }
        return acceptor.addIngredients(type, values);
    }

    public static DisplayIngredientAcceptor addDisplay(DisplayIngredientAcceptor acceptor, Ingredient ingredient) {
        if (!enabled
                || acceptor.getClass() != DisplayIngredientAcceptor.class
                || !(acceptor instanceof DisplayIngredientAcceptorAccessor access)
                || access.jeirewired$ingredientManager() == null
                || access.jeirewired$ingredientManager().getClass() != IngredientManager.class
                || ingredient == null
                || ingredient.getClass() != Ingredient.class) {
            return acceptor.addIngredients(ingredient);
        }

        // Lengths other than 1 take the fast path only when RegistrationWork is enabled; an empty
        // array then adds nothing.
        ItemStack[] values = ingredient.getItems();
        if (values.length != 1 && !RegistrationWork.enabled()) {
            return acceptor.addIngredients(ingredient);
        }

        IIngredientHelper<ItemStack> helper = access.jeirewired$ingredientManager().getIngredientHelper(VanillaTypes.ITEM_STACK);
        if (values.length == 1) {
            // Unlike add, a null validation result is passed to appendIngredient rather than
            // skipped.
            access.jeirewired$appendIngredient(validate(helper, VanillaTypes.ITEM_STACK, values[0], false));
            return acceptor;
        }

        if (values.length == 0) {
            return acceptor;
        }
        ITypedIngredient<?>[] validated = new ITypedIngredient[values.length];
        for (int i = 0; i < values.length; i++) {
            validated[i] = validate(helper, VanillaTypes.ITEM_STACK, values[i], false);
        }
        for (ITypedIngredient<?> value : validated) {
            access.jeirewired$appendIngredient(value);
        }
        return acceptor;
    }

    private static <T> ITypedIngredient<T> validate(
            IIngredientHelper<T> helper,
            IIngredientType<T> type,
            T value,
            boolean checkServer
    ) {
        // Delegates to JEI's createAndFilterInvalid with false as its last argument; callers treat
        // a null result as a rejected value.
        return TypedIngredient.createAndFilterInvalid(helper, type, value, false);
    }

    private static boolean nativeList(List<?> values) {
        // Matches by exact class name the lists made by Arrays.asList, Collections.singletonList
        // and List.of. Any other list, including subclasses, falls back to the acceptor.
        return switch (values.getClass().getName()) {
            case "java.util.Arrays$ArrayList",
                 "java.util.Collections$SingletonList",
                 "java.util.ImmutableCollections$List12",
                 "java.util.ImmutableCollections$ListN" -> true;
            default -> false;
        };
    }
}
