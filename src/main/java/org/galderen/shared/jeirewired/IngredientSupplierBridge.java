/*
 * Reads a recipe's ingredients for a role from a JEI ingredient-supplier object whose interface is
 * looked up by name under two possible package names. A ClassValue caches, per concrete supplier
 * class, a method handle for getIngredients adapted to take Object and RecipeIngredientRole and
 * return Collection. Reflection therefore runs once per class, and invokeExact can be called with
 * plain Object arguments.
 */
package org.galderen.shared.jeirewired;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Collection;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;

public final class IngredientSupplierBridge {
    private static final ClassValue<MethodHandle> READERS = new ClassValue<>() {
        @Override
        protected MethodHandle computeValue(Class<?> type) {
            for (String name : new String[]{
                    "mezz.jei.api.ingredients.IIngredientSupplier",
                    "mezz.jei.library.ingredients.IIngredientSupplier"
            }) try {
                // Loads through the supplier's own class loader without initializing, so the
                // interface found is the one that class can see.
                Class<?> api = Class.forName(name, false, type.getClassLoader());
                // Names that are absent, not implemented by this class, or lack an accessible
                // getter fall through to the next name.
                if (!api.isAssignableFrom(type)) continue;
                Method getter = api.getMethod("getIngredients", RecipeIngredientRole.class);
                // asType widens the receiver to Object so the exact call below matches the
                // handle's type.
                return MethodHandles.publicLookup().unreflect(getter).asType(MethodType.methodType(
                        Collection.class, Object.class, RecipeIngredientRole.class));
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException ignored) {
            }
            // Thrown from computeValue, so no handle is stored and the error reaches the caller of
            // ingredients.
            throw new IllegalStateException("Unsupported JEI ingredient supplier: " + type.getName());
        }
    };

    private IngredientSupplierBridge() {
    }

    @SuppressWarnings("unchecked")
    public static Collection<ITypedIngredient<?>> ingredients(
            Object supplier,
            RecipeIngredientRole role) {
        try {
            // invokeExact needs the call site types to equal the adapted handle's exactly: Object
            // and role in, Collection out, then the unchecked cast.
            return (Collection<ITypedIngredient<?>>) READERS.get(supplier.getClass())
                    .invokeExact(supplier, role);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("Could not read JEI recipe ingredients", error);
        }
    }
}
