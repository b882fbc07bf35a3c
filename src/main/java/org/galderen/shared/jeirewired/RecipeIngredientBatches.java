/*
 * Replaces JEI's item-stack acceptor calls with a path that validates stacks itself and appends
 * them through the mixin accessors. It falls back to the normal acceptor call whenever the
 * acceptor, ingredient manager, list or ingredient is not exactly the stock class. add serves
 * SimpleIngredientAcceptor with a list of values, and addDisplay serves DisplayIngredientAcceptor
 * with a vanilla Ingredient; both send each stack through validate. Lists with other than one
 * value take the direct path only while RegistrationWork.enabled() is true; with it off, add still
 * turns a single non-null value into addIngredient.
 */
package org.galderen.shared.jeirewired;

import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.common.ingredients.itemStacks.TypedItemStack;
import mezz.jei.library.ingredients.DisplayIngredientAcceptor;
import mezz.jei.library.ingredients.IngredientManager;
import mezz.jei.library.ingredients.SimpleIngredientAcceptor;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import org.galderen.jeirewired.mixin.DisplayIngredientAcceptorAccessor;
import org.galderen.jeirewired.mixin.SimpleIngredientAcceptorAccessor;
import org.galderen.jeirewired.mixin.TypedIngredientInvoker;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RecipeIngredientBatches {
    private static final Logger LOGGER = LogManager.getLogger(TypedIngredient.class);
    /**
     * Any property value other than "true" (case ignored) leaves the direct paths on;
     * -Djeirewired.disableSingletonInputs=true turns them off.
     */
    private static volatile boolean enabled =
            !Boolean.getBoolean("jeirewired.disableSingletonInputs");

    private RecipeIngredientBatches() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> SimpleIngredientAcceptor add(
        SimpleIngredientAcceptor acceptor,
        IIngredientType<T> type,
        List<T> values
    ) {
        // Exact class checks mean that subclasses of SimpleIngredientAcceptor always go through
        // their own addIngredients.
        if (!enabled
                || type != VanillaTypes.ITEM_STACK
                || values == null
                || acceptor.getClass() != SimpleIngredientAcceptor.class
                || !(acceptor instanceof SimpleIngredientAcceptorAccessor access)) {
            return acceptor.addIngredients(type, values);
        }
        if (access.jeirewired$ingredientManager() == null
                || access.jeirewired$ingredientManager().getClass() != IngredientManager.class
                || !nativeList(values)) {
            return acceptor.addIngredients(type, values);
        }
        // With RegistrationWork off, only one-element lists continue, to the addIngredient call at
        // the end.
        if (values.size() != 1 && !RegistrationWork.enabled()) {
            return acceptor.addIngredients(type, values);
        }
        if (RegistrationWork.enabled()) {
            IIngredientHelper<T> helper =
                    access.jeirewired$ingredientManager().getIngredientHelper(type);
            if (values.size() == 1) {
                // The server is checked here (checkServer true), and a rejected value is dropped
                // rather than added as null.
                ITypedIngredient<T> value = validate(
                        helper,
                        type,
                        values.get(0),
                        true
                );
                if (value != null) {
                    access.jeirewired$ingredients().add(value);
                }
                return acceptor;
            }
            // An empty list adds nothing and returns the acceptor unchanged.
            if (values.isEmpty()) {
                return acceptor;
            }
            // Every value is validated before any is added, so if validate throws, the acceptor's
            // list is left untouched.
            ITypedIngredient<?>[] validated = new ITypedIngredient[values.size()];
            for (int i = 0; i < values.size(); i++) {
                validated[i] = validate(
                        helper,
                        type,
                        values.get(i),
                        true
                );
            }
            for (ITypedIngredient<?> value : validated) {
                if (value != null) {
                    access.jeirewired$ingredients().add(value);
                }
            }
            return acceptor;
        }
        // Reached only with RegistrationWork off and exactly one value; a null value goes through
        // addIngredients with the original list.
        T value = values.get(0);
        return value == null ? acceptor.addIngredients(type, values) : acceptor.addIngredient(type, value);
    }

    public static DisplayIngredientAcceptor addDisplay(
            DisplayIngredientAcceptor acceptor,
            Ingredient ingredient
    ) {
        if (!enabled
                || acceptor.getClass() != DisplayIngredientAcceptor.class
                || !(acceptor instanceof DisplayIngredientAcceptorAccessor access)) {
            return acceptor.addIngredients(ingredient);
        }
        if (access.jeirewired$ingredientManager() == null
                || access.jeirewired$ingredientManager().getClass() != IngredientManager.class
                || ingredient == null
                || ingredient.getClass() != Ingredient.class) {
            return acceptor.addIngredients(ingredient);
        }
        // The number of stacks returned by m_43908_ decides which path is taken.
        ItemStack[] values = ingredient.m_43908_();
        if (values.length != 1 && !RegistrationWork.enabled()) {
            return acceptor.addIngredients(ingredient);
        }
        IIngredientHelper<ItemStack> helper = access.jeirewired$ingredientManager()
                .getIngredientHelper(VanillaTypes.ITEM_STACK);
        if (values.length == 1) {
            // Display ingredients skip the server check, and the result is appended as returned,
            // null included.
            access.jeirewired$appendIngredient(validate(
                    helper,
                    VanillaTypes.ITEM_STACK,
                    values[0],
                    false
            ));
            return acceptor;
        }
        if (values.length == 0) {
            return acceptor;
        }
        ITypedIngredient<?>[] validated = new ITypedIngredient[values.length];
        for (int i = 0; i < values.length; i++) {
            validated[i] = validate(
                    helper,
                    VanillaTypes.ITEM_STACK,
                    values[i],
                    false
            );
        }
        // All stacks are validated first, so a throwing validate appends none of them.
        for (ITypedIngredient<?> value : validated) {
            access.jeirewired$appendIngredient(value);
        }
        return acceptor;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T> ITypedIngredient<T> validate(
            IIngredientHelper<T> helper,
            IIngredientType<T> type,
            T value,
            boolean checkServer
    ) {
        // Only plain item stacks with the stock helper take the inlined path.
        if (!RegistrationWork.enabled()
                || type != VanillaTypes.ITEM_STACK
                || helper == null
                || helper.getClass() != ItemStackHelper.class
                || value != null && value.getClass() != ItemStack.class) {
            // Every other case is handed to JEI's own validation through the invoker, passing on
            // the caller's checkServer flag.
            return TypedIngredientInvoker.jeirewired$validate(
                    helper,
                    type,
                    value,
                    false,
                    checkServer);
        }
        // A null stack is rejected on the inlined path.
        if (value == null) {
            return null;
        }
        try {
            if (!helper.isValidIngredient(value)) {
                return null;
            }
            if (checkServer && !helper.isIngredientOnServer(value)) {
                LOGGER.warn("Ignoring ingredient that isn't on the server: {}", helper.getErrorInfo(value));
                return null;
            }
        } catch (RuntimeException error) {
            // Any runtime failure from the helper checks is rethrown as IllegalArgumentException,
            // carrying the stack's error info.
            throw new IllegalArgumentException("Crashed when checking if ingredient is valid. Ingredient Info: "
                    + helper.getErrorInfo(value), error);
        }
        // The raw double cast bridges TypedItemStack's item-stack type to the generic T; the
        // checks above ensure that T is ItemStack here.
        return (ITypedIngredient<T>) (ITypedIngredient) TypedItemStack.create((ItemStack) value);
    }

    // Immutable JDK list implementations that are safe to read directly.
    private static boolean nativeList(List<?> values) {
        // Matching on the exact class name makes subclasses and every other list type return
        // false.
        return switch (values.getClass().getName()) {
            case "java.util.Arrays$ArrayList",
                    "java.util.Collections$SingletonList",
                    "java.util.ImmutableCollections$List12",
                    "java.util.ImmutableCollections$ListN" -> true;
            default -> false;
        };
    }
}
