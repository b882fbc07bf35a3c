/*
 * Takes over JEI acceptor batch-add calls for item stacks, validating and appending the
 * ingredients directly through mixin accessors. It falls back to the acceptor's own method
 * whenever the acceptor, its ingredient manager, the list or the ingredient is not the exact
 * expected class. add handles typed lists for SimpleIngredientAcceptor, and addDisplay handles
 * class_1856 ingredients for DisplayIngredientAcceptor. When there are several values, all of them
 * are validated before any is appended, so an exception during validation adds nothing from that
 * batch.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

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

import net.minecraft.class_1799;
import net.minecraft.class_1856;

import org.galderen.jeirewired.fabric1201.mixin.DisplayIngredientAcceptorAccessor;
import org.galderen.jeirewired.fabric1201.mixin.SimpleIngredientAcceptorAccessor;
import org.galderen.jeirewired.fabric1201.mixin.TypedIngredientInvoker;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RecipeIngredientBatches {
    private static final Logger LOGGER = LogManager.getLogger(TypedIngredient.class);
    /**
     * Read once when the class loads. Boolean.getBoolean is true only when the property equals
     * "true", ignoring case.
     */
    private static volatile boolean enabled = !Boolean.getBoolean("jeirewired.disableSingletonInputs");

    private RecipeIngredientBatches() {
    }

    public static <T> SimpleIngredientAcceptor add(SimpleIngredientAcceptor acceptor, IIngredientType<T> type, List<T> values) {
        // Exact class checks rule out subclasses. When RegistrationWork is off, only
        // single-element lists qualify, and they simply go to addIngredient.
        if (enabled && type == VanillaTypes.ITEM_STACK && values != null && acceptor.getClass() == SimpleIngredientAcceptor.class && acceptor instanceof SimpleIngredientAcceptorAccessor access && access.jeirewired$ingredientManager() != null && access.jeirewired$ingredientManager().getClass() == IngredientManager.class && nativeList(values) && (values.size() == 1 || RegistrationWork.enabled())) {
            if (RegistrationWork.enabled()) {
                IIngredientHelper<T> helper = access.jeirewired$ingredientManager().getIngredientHelper(type);
                if (values.size() == 1) {
                    // Add paths pass checkServer as true; the display path passes false and skips
                    // the isIngredientOnServer check.
                    ITypedIngredient<T> value = validate(helper, type, values.get(0), true);
                    if (value != null) access.jeirewired$ingredients().add(value);
                } else if (!values.isEmpty()) {
                    ITypedIngredient<?>[] validated = new ITypedIngredient<?>[values.size()];
                    for (int i = 0; i < values.size(); i++) validated[i] = validate(helper, type, values.get(i), true);
                    for (ITypedIngredient<?> value : validated) if (value != null) access.jeirewired$ingredients().add(value);
                }
                // Returns without calling addIngredients, so an empty list adds nothing.
                return acceptor;
            }
            T value = values.get(0);
            // A null single element falls through to addIngredients.
            if (value != null) return acceptor.addIngredient(type, value);
        }
        return acceptor.addIngredients(type, values);
    }

    public static DisplayIngredientAcceptor addDisplay(DisplayIngredientAcceptor acceptor, class_1856 ingredient) {
        if (enabled && acceptor.getClass() == DisplayIngredientAcceptor.class && acceptor instanceof DisplayIngredientAcceptorAccessor access && access.jeirewired$ingredientManager() != null && access.jeirewired$ingredientManager().getClass() == IngredientManager.class && ingredient != null && ingredient.getClass() == class_1856.class) {
            class_1799[] values = ingredient.method_8105();
            // Uses the array from method_8105: a single element, or any length while
            // RegistrationWork is on. Validate results, null included, are passed to
            // jeirewired$appendIngredient as they are.
            if (values.length == 1 || RegistrationWork.enabled()) {
                IIngredientHelper<class_1799> helper = access.jeirewired$ingredientManager().getIngredientHelper(VanillaTypes.ITEM_STACK);
                if (values.length == 1) {
                    access.jeirewired$appendIngredient(validate(helper, VanillaTypes.ITEM_STACK, values[0], false));
                } else if (values.length != 0) {
                    ITypedIngredient<?>[] validated = new ITypedIngredient<?>[values.length];
                    for (int i = 0; i < values.length; i++) validated[i] = validate(helper, VanillaTypes.ITEM_STACK, values[i], false);
                    for (ITypedIngredient<?> value : validated) access.jeirewired$appendIngredient(value);
                }
                return acceptor;
            }
        }
        return acceptor.addIngredients(ingredient);
    }

    // Fast path for plain item stacks; anything else goes through JEI's own validation.
    private static <T> ITypedIngredient<T> validate(IIngredientHelper<T> helper, IIngredientType<T> type, T value, boolean checkServer) {
        // Only an exact ItemStackHelper with exact class_1799 values, or null, takes the direct
        // checks. Everything else goes to the invoker with false as its fourth argument.
        if (!RegistrationWork.enabled() || type != VanillaTypes.ITEM_STACK || helper == null || helper.getClass() != ItemStackHelper.class || value != null && value.getClass() != class_1799.class) return TypedIngredientInvoker.jeirewired$validate(helper, type, value, false, checkServer);
        if (value == null) return null;
        try {
            if (!helper.isValidIngredient(value)) return null;
            if (checkServer && !helper.isIngredientOnServer(value)) {
                // The logger is named after TypedIngredient, so this warning comes out under that
                // logger's name.
                LOGGER.warn("Ignoring ingredient that isn't on the server: {}", helper.getErrorInfo(value));
                return null;
            }
        } catch (RuntimeException error) {
            // Any runtime failure in the helper checks is rethrown as IllegalArgumentException
            // with the helper's error info for the value.
            throw new IllegalArgumentException("Crashed when checking if ingredient is valid. Ingredient Info: " + helper.getErrorInfo(value), error);
        }
        return (ITypedIngredient<T>) TypedItemStack.create((class_1799) value);
    }

    // JDK list implementations known to be safe to read directly.
    private static boolean nativeList(List<?> values) {
        // Matches by exact runtime class name, so ArrayList, sublists and any other list take the
        // addIngredients path.
        return switch (values.getClass().getName()) {
            case "java.util.Arrays$ArrayList",
                 "java.util.Collections$SingletonList",
                 "java.util.ImmutableCollections$List12",
                 "java.util.ImmutableCollections$ListN" -> true;
            default -> false;
        };
    }
}
