/*
 * Adds ingredient values to JEI acceptors by writing validated typed ingredients straight into the
 * acceptors' internal storage, reached through accessor interfaces, instead of through their batch
 * methods. Each entry point first checks a system-property switch and that the acceptor and its
 * ingredient manager are exactly the stock JEI classes, and otherwise falls back to the acceptor's
 * own method. With RegistrationWork enabled any number of values is handled this way; without it
 * only one-element inputs take a shortcut.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.library.ingredients.DisplayIngredientAcceptor;
import mezz.jei.library.ingredients.IngredientManager;
import mezz.jei.library.ingredients.SimpleIngredientAcceptor;

import net.minecraft.class_1799;
import net.minecraft.class_1856;

import org.galderen.jeirewired.fabric1211.mixin.DisplayIngredientAcceptorAccessor;
import org.galderen.jeirewired.fabric1211.mixin.SimpleIngredientAcceptorAccessor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RecipeIngredientBatches {
    private static final Logger LOGGER = LogManager.getLogger(TypedIngredient.class);
    /**
     * Read once at class load: Boolean.getBoolean is true only when the property is set to "true"
     * ignoring case, so the shortcuts stay on unless -Djeirewired.disableSingletonInputs=true is
     * given.
     */
    private static volatile boolean enabled = !Boolean.getBoolean(
        "jeirewired.disableSingletonInputs"
    );

    private RecipeIngredientBatches() {
    }

    /**
     * Adds item stack values to a plain JEI acceptor directly when the acceptor, its ingredient
     * manager and the value list are of known types; otherwise falls back to the upstream batch
     * operation.
     */
    public static <T> SimpleIngredientAcceptor add(
        SimpleIngredientAcceptor acceptor,
        IIngredientType<T> type,
        List<T> values
    ) {
        // Exact class checks keep subclasses of the acceptor or manager on the upstream path,
        // since writing to the internal list would skip their overrides. Without RegistrationWork
        // only one-element lists qualify; e.g. a three-element list then goes to addIngredients.
        if (enabled
            && type == VanillaTypes.ITEM_STACK
            && values != null
            && acceptor.getClass() == SimpleIngredientAcceptor.class
            && acceptor instanceof SimpleIngredientAcceptorAccessor access
            && access.jeirewired$ingredientManager() != null
            && access.jeirewired$ingredientManager().getClass() == IngredientManager.class
            && nativeList(values)
            && (values.size() == 1 || RegistrationWork.enabled())
        ) {
            // An empty list adds nothing and returns the acceptor without calling addIngredients.
            if (RegistrationWork.enabled()) {
                IIngredientHelper<T> helper =
                    access.jeirewired$ingredientManager().getIngredientHelper(type);
                if (values.size() == 1) {
                    // Invalid values are dropped.
                    ITypedIngredient<T> value = validate(helper, type, values.get(0), true);
                    if (value != null) {
                        access.jeirewired$ingredients().add(value);
                    }
                } else if (!values.isEmpty()) {
                    @SuppressWarnings("unchecked")
                    ITypedIngredient<T>[] validated = new ITypedIngredient[values.size()];
                    // If validation throws partway, nothing from this list has been appended yet.
                    for (int i = 0; i < values.size(); i++) {
                        validated[i] = validate(helper, type, values.get(i), true);
                    }
                    // Validate all values first, then append the valid ones.
                    for (ITypedIngredient<T> value : validated) {
                        if (value != null) {
                            access.jeirewired$ingredients().add(value);
                        }
                    }
                }
                return acceptor;
            }
            // A single non-null value is added on its own.
            T value = values.get(0);
            // With RegistrationWork off, a single null value falls through to addIngredients.
            if (value != null) {
                return acceptor.addIngredient(type, value);
            }
        }
        return acceptor.addIngredients(type, values);
    }

    /**
     * The counterpart of {@link #add} for the display acceptor: appends the stacks of a vanilla
     * ingredient directly when the acceptor and its ingredient manager are of known types.
     */
    public static DisplayIngredientAcceptor addDisplay(
        DisplayIngredientAcceptor acceptor,
        class_1856 ingredient
    ) {
        // Same gate as add, plus the ingredient must be exactly class_1856 and not a subclass; a
        // null ingredient goes to the fallback.
        if (enabled
            && acceptor.getClass() == DisplayIngredientAcceptor.class
            && acceptor instanceof DisplayIngredientAcceptorAccessor access
            && access.jeirewired$ingredientManager() != null
            && access.jeirewired$ingredientManager().getClass() == IngredientManager.class
            && ingredient != null
            && ingredient.getClass() == class_1856.class
        ) {
            class_1799[] values = ingredient.method_8105();
            // One-element arrays take the direct path even without RegistrationWork; longer arrays
            // need it, and an empty array returns the acceptor with nothing added.
            if (values.length == 1 || RegistrationWork.enabled()) {
                IIngredientHelper<class_1799> helper =
                    access.jeirewired$ingredientManager().getIngredientHelper(VanillaTypes.ITEM_STACK);
                if (values.length == 1) {
                    access.jeirewired$appendIngredient(
                        validate(helper, VanillaTypes.ITEM_STACK, values[0], false)
                    );
                } else if (values.length != 0) {
                    @SuppressWarnings("unchecked")
                    ITypedIngredient<class_1799>[] validated =
                        new ITypedIngredient[values.length];
                    // As in add, all values are validated before any is appended.
                    for (int i = 0; i < values.length; i++) {
                        validated[i] = validate(helper, VanillaTypes.ITEM_STACK, values[i], false);
                    }
                    for (ITypedIngredient<class_1799> value : validated) {
                        access.jeirewired$appendIngredient(value);
                    }
                }
                return acceptor;
            }
        }
        return acceptor.addIngredients(ingredient);
    }

    /**
     * Wraps a value as a typed ingredient, returning null for invalid values. The
     * {@code checkServer} argument is not used.
     */
    private static <T> ITypedIngredient<T> validate(
        IIngredientHelper<T> helper,
        IIngredientType<T> type,
        T value,
        boolean checkServer
    ) {
        return TypedIngredient.createAndFilterInvalid(helper, type, value, false);
    }

    /**
     * Whether the list is one of the JDK's fixed list implementations.
     */
    private static boolean nativeList(List<?> values) {
        // These JDK list classes are not public, so they cannot be named as class literals and are
        // matched by name; exact names exclude subclasses and every other list type.
        return switch (values.getClass().getName()) {
            case "java.util.Collections$SingletonList",
                 "java.util.ImmutableCollections$List12",
                 "java.util.ImmutableCollections$ListN",
                 "java.util.Arrays$ArrayList" -> true;
            default -> false;
        };
    }
}
