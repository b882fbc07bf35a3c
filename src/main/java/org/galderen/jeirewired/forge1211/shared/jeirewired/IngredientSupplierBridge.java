/*
 * Reads a recipe's ingredients for a role from whichever of two JEI supplier interface names the
 * object implements. The getIngredients method is resolved once per runtime class, and the
 * resulting method handle is cached in a ClassValue.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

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
            for (String name : new String[] {
                "mezz.jei.api.ingredients.IIngredientSupplier",
                "mezz.jei.library.ingredients.IIngredientSupplier"
            }) {
                try {
                    // Loads the interface through the supplier class's own loader without
                    // initializing it; a name that is absent or not implemented is skipped.
                    Class<?> api = Class.forName(name, false, type.getClassLoader());
                    if (!api.isAssignableFrom(type)) {
                        continue;
                    }
                    Method method = api.getMethod("getIngredients", RecipeIngredientRole.class);
                    // asType gives the handle the type (Object, RecipeIngredientRole)Collection,
                    // which is the exact call-site type that invokeExact needs below.
                    return MethodHandles.publicLookup()
                        .unreflect(method)
                        .asType(MethodType.methodType(Collection.class, Object.class, RecipeIngredientRole.class));
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException ignored) {
                }
            }
            // Reached when neither interface name applies; the exception surfaces from
            // READERS.get.
            throw new IllegalStateException("Unsupported JEI ingredient supplier: " + type.getName());
        }
    };

    private IngredientSupplierBridge() {
    }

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
