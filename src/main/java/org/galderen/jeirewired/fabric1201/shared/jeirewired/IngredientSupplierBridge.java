/*
 * Calls getIngredients(RecipeIngredientRole) on a JEI ingredient supplier without linking to
 * either of the two packages that may declare its interface. A ClassValue resolves a method handle
 * once per concrete supplier class. The handle comes from whichever of the two interfaces that
 * class's loader can see and the class implements, and ingredients invokes it.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Collection;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;

public final class IngredientSupplierBridge {
    private static final ClassValue<MethodHandle> READERS =
            new ClassValue<>() {
                @Override
                protected MethodHandle computeValue(Class<?> type) {
                    // Names are tried in order, and the first interface the class implements wins;
                    // load or lookup failures just move on to the next name.
                    for (String name : new String[] {
                            "mezz.jei.api.ingredients.IIngredientSupplier",
                            "mezz.jei.library.ingredients.IIngredientSupplier"
                    }) {
                        try {
                            // Loads without initialising, so probing a name runs no static
                            // initialisers.
                            Class<?> api = Class.forName(name, false, type.getClassLoader());

                            if (!api.isAssignableFrom(type)) {
                                continue;
                            }

                            Method method = api.getMethod(
                                    "getIngredients",
                                    RecipeIngredientRole.class
                            );

                            // Adapting the handle to (Object, RecipeIngredientRole)Collection lets
                            // invokeExact below be called with a plain Object receiver; the call
                            // site's types must match this exactly.
                            return MethodHandles.publicLookup()
                                    .unreflect(method)
                                    .asType(MethodType.methodType(
                                            Collection.class,
                                            Object.class,
                                            RecipeIngredientRole.class
                                    ));
                        } catch (ClassNotFoundException
                                 | NoSuchMethodException
                                 | IllegalAccessException ignored) {
                        }
                    }

                    throw new IllegalStateException(
                            "Unsupported JEI ingredient supplier: " + type.getName()
                    );
                }
            };

    private IngredientSupplierBridge() {
    }

    public static Collection<ITypedIngredient<?>> ingredients(
            Object supplier,
            RecipeIngredientRole role
    ) {
        try {
            @SuppressWarnings("unchecked")
            Collection<ITypedIngredient<?>> result =
                    (Collection<ITypedIngredient<?>>) READERS.get(supplier.getClass())
                            .invokeExact(supplier, role);

            return result;
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("Could not read JEI recipe ingredients", error);
        }
    }
}
