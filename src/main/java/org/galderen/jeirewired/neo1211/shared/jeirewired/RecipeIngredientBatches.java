/*
 * Speeds up adding item-stack ingredients to JEI's ingredient acceptors by writing typed
 * ingredients straight into their lists through mixin accessors. Each entry point checks that the
 * acceptor, the ingredient manager and the input are exactly the expected library classes, and
 * otherwise calls the normal JEI method unchanged. A single item always takes the fast path; lists
 * with more items do so only while RegistrationWork.enabled() is true.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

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

import org.galderen.jeirewired.neo1211.mixin.DisplayIngredientAcceptorAccessor;
import org.galderen.jeirewired.neo1211.mixin.SimpleIngredientAcceptorAccessor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RecipeIngredientBatches {
    private static final Logger LOGGER = LogManager.getLogger(TypedIngredient.class);
    /**
     * Read once when the class loads; setting the system property
     * jeirewired.disableSingletonInputs to true makes both methods always delegate to JEI.
     */
    private static volatile boolean enabled = !Boolean.getBoolean("jeirewired.disableSingletonInputs");

    private RecipeIngredientBatches() {
    }

    @SuppressWarnings("unchecked")
    public static <T> SimpleIngredientAcceptor add(
            SimpleIngredientAcceptor acceptor,
            IIngredientType<T> type,
            List<T> values) {
        // Exact class checks keep subclasses, which may override behaviour, on the normal path;
        // values is null-checked here, so a null list reaches addIngredients.
        if (enabled
                && type == VanillaTypes.ITEM_STACK
                && values != null
                && acceptor.getClass() == SimpleIngredientAcceptor.class
                && acceptor instanceof SimpleIngredientAcceptorAccessor access
                && access.jeirewired$ingredientManager() != null
                && access.jeirewired$ingredientManager().getClass() == IngredientManager.class
                && nativeList(values)
                && (values.size() == 1 || RegistrationWork.enabled())) {
            // With RegistrationWork enabled, values that fail validation are skipped, and an empty
            // list adds nothing and returns the acceptor.
            if (RegistrationWork.enabled()) {
                IIngredientHelper<T> helper = access.jeirewired$ingredientManager().getIngredientHelper(type);
                if (values.size() == 1) {
                    ITypedIngredient<T> value = validate(helper, type, values.get(0), true);
                    if (value != null) {
                        access.jeirewired$ingredients().add(value);
                    }
                } else if (!values.isEmpty()) {
                    // All values are validated before any is added, so a validation error leaves
                    // the ingredient list unchanged.
                    ITypedIngredient<?>[] validated = new ITypedIngredient<?>[values.size()];
                    for (int i = 0; i < values.size(); i++) {
                        validated[i] = validate(helper, type, values.get(i), true);
                    }
                    for (ITypedIngredient<?> value : validated) {
                        if (value != null) {
                            access.jeirewired$ingredients().add(value);
                        }
                    }
                }
                return acceptor;
            }

            // Reached only for single-element lists; a null element falls through to
            // addIngredients below.
            T value = values.get(0);
            if (value != null) {
                return acceptor.addIngredient(type, value);
            }
        }
        return acceptor.addIngredients(type, values);
    }

    public static DisplayIngredientAcceptor addDisplay(
            DisplayIngredientAcceptor acceptor,
            Ingredient ingredient) {
        // Each check that fails hands the ingredient to JEI unchanged, including a null or
        // subclassed Ingredient.
        if (!enabled
                || acceptor.getClass() != DisplayIngredientAcceptor.class
                || !(acceptor instanceof DisplayIngredientAcceptorAccessor access)
                || access.jeirewired$ingredientManager() == null
                || access.jeirewired$ingredientManager().getClass() != IngredientManager.class
                || ingredient == null
                || ingredient.getClass() != Ingredient.class) {
            return acceptor.addIngredients(ingredient);
        }

        ItemStack[] values = ingredient.getItems();
        // Only single-item ingredients take the fast path unless RegistrationWork is enabled; with
        // it enabled an empty item array appends nothing.
        if (values.length != 1 && !RegistrationWork.enabled()) {
            return acceptor.addIngredients(ingredient);
        }
        IIngredientHelper<ItemStack> helper = access.jeirewired$ingredientManager()
                .getIngredientHelper(VanillaTypes.ITEM_STACK);
        if (values.length == 1) {
            // The validated result is passed on as is, including when validation returns null.
            access.jeirewired$appendIngredient(validate(helper, VanillaTypes.ITEM_STACK, values[0], false));
        } else if (values.length != 0) {
            ITypedIngredient<?>[] validated = new ITypedIngredient<?>[values.length];
            for (int i = 0; i < values.length; i++) {
                validated[i] = validate(helper, VanillaTypes.ITEM_STACK, values[i], false);
            }
            for (ITypedIngredient<?> value : validated) {
                access.jeirewired$appendIngredient(value);
            }
        }
        return acceptor;
    }

    /**
     * Creates the typed ingredient with JEI's createAndFilterInvalid, passing false as its last
     * argument whatever checkServer holds.
     */
    private static <T> ITypedIngredient<T> validate(
            IIngredientHelper<T> helper,
            IIngredientType<T> type,
            T value,
            boolean checkServer) {
        return TypedIngredient.createAndFilterInvalid(helper, type, value, false);
    }

    private static boolean nativeList(List<?> values) {
        // Only the exact JDK list classes behind Arrays.asList, Collections.singletonList and
        // List.of qualify; ArrayList, sublists and other implementations take the normal path.
        return switch (values.getClass().getName()) {
            case "java.util.Arrays$ArrayList",
                    "java.util.Collections$SingletonList",
                    "java.util.ImmutableCollections$List12",
                    "java.util.ImmutableCollections$ListN" -> true;
            default -> false;
        };
    }
}
