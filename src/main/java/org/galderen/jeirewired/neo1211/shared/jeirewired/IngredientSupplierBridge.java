/*
 * Calls getIngredients(RecipeIngredientRole) on a JEI ingredient supplier through a method handle
 * cached per concrete supplier class. It tries the interface under the api package first, then the
 * one under the library package. Unchecked failures pass through unchanged, and checked ones are
 * wrapped in IllegalStateException.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Collection;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;

/**
 * Reads ingredients by role from JEI's ingredient supplier, whichever package declares the supplier interface.
 */
public final class IngredientSupplierBridge {
    private static final ClassValue<MethodHandle> READERS = new ClassValue<>() {
        @Override
        protected MethodHandle computeValue(Class<?> type) {
            for (String name : new String[] {
                    "mezz.jei.api.ingredients.IIngredientSupplier",
                    "mezz.jei.library.ingredients.IIngredientSupplier"
            }) {
                try {
                    // Loads by name through the supplier's own class loader without initializing
                    // the class; a missing class or method moves on to the next name.
                    Class<?> api = Class.forName(name, false, type.getClassLoader());
                    if (!api.isAssignableFrom(type)) {
                        continue;
                    }
                    Method method = api.getMethod("getIngredients", RecipeIngredientRole.class);
                    // Adapting the handle to (Object, RecipeIngredientRole) returning Collection
                    // lets invokeExact below be called with a plain Object receiver.
                    return MethodHandles.publicLookup().unreflect(method).asType(
                            MethodType.methodType(Collection.class, Object.class, RecipeIngredientRole.class));
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException ignored) {
                    // try the next candidate interface
                }
            }
            // Reached when the class implements neither interface; the exception surfaces from
            // READERS.get inside ingredients.
            throw new IllegalStateException("Unsupported JEI ingredient supplier: " + type.getName());
        }
    };

    private IngredientSupplierBridge() {
    }

    @SuppressWarnings("unchecked")
    public static Collection<ITypedIngredient<?>> ingredients(Object supplier, RecipeIngredientRole role) {
        try {
            return (Collection<ITypedIngredient<?>>) READERS.get(supplier.getClass()).invokeExact(supplier, role);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("Could not read JEI recipe ingredients", error);
        }
    }
}
