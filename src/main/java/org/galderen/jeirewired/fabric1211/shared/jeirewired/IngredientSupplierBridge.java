/*
 * Calls getIngredients(RecipeIngredientRole) on a JEI ingredient supplier whose interface may sit
 * in either of two packages. The method handle is resolved per concrete class and cached in a
 * ClassValue.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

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
			for (String className : new String[] {
				"mezz.jei.api.ingredients.IIngredientSupplier",
				"mezz.jei.library.ingredients.IIngredientSupplier"
			}) {
				try {
					// The interface is loaded through the supplier's own class loader without
					// initializing it; a missing class or method moves on to the next name.
					Class<?> api = Class.forName(className, false, type.getClassLoader());
					if (!api.isAssignableFrom(type)) {
						continue;
					}

					Method method = api.getMethod("getIngredients", RecipeIngredientRole.class);
					return MethodHandles.publicLookup()
						.unreflect(method)
						.asType(MethodType.methodType(Collection.class, Object.class, RecipeIngredientRole.class));
				} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException ignored) {
					// Try the next candidate interface.
				}
			}

			// ClassValue records no value when computeValue throws, so an unsupported class fails
			// again on each call.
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
