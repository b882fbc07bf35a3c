/*
 * Works out a plain identity key for JEI item ingredients. The key is the item itself when the
 * item has no subtype interpreter and its count is positive, and null otherwise. itemSubtypes
 * reaches JEI's interpreter map through a chain of accessor mixins, and find and baseUid test
 * items against that map.
 */
package org.galderen.jeirewired.neo1211;

import java.util.Map;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.ingredients.itemStacks.TypedItemStack;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.ingredients.subtypes.SubtypeManager;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import org.galderen.jeirewired.neo1211.mixin.FullTypedItemStackAccessor;
import org.galderen.jeirewired.neo1211.mixin.ItemStackHelperAccessor;
import org.galderen.jeirewired.neo1211.mixin.StackHelperAccessor;
import org.galderen.jeirewired.neo1211.mixin.SubtypeInterpretersAccessor;
import org.galderen.jeirewired.neo1211.mixin.SubtypeManagerAccessor;

public final class RecipeItemUid {
    /**
     * Set by the jeirewired.disableRecipeItemUid system property. When true, itemSubtypes always
     * returns null.
     */
    private static final boolean DISABLED = Boolean.getBoolean("jeirewired.disableRecipeItemUid");

    private RecipeItemUid() {
    }

    /**
     * Walks from the item stack helper to its stack helper, then its subtype manager, its
     * interpreters and their map. Any null link, missing accessor or class mismatch ends the walk
     * with null.
     */
    public static Map<Object, ?> itemSubtypes(final IIngredientManager ingredientManager) {
        if (DISABLED) {
            return null;
        }

        final Object helper = ingredientManager.getIngredientHelper((IIngredientType) VanillaTypes.ITEM_STACK);
        // The exact class comparison rejects subclasses and replacement helpers, so the walk only
        // continues for JEI's own ItemStackHelper.
        if (helper.getClass() != ItemStackHelper.class || !(helper instanceof final ItemStackHelperAccessor helperAccess)) {
            return null;
        }

        final Object stackHelper = helperAccess.jeirewired$stackHelper();
        if (!(stackHelper instanceof final StackHelperAccessor stackAccess)) {
            return null;
        }

        final Object subtypeManager = stackAccess.jeirewired$subtypeManager();
        if (subtypeManager == null
                || subtypeManager.getClass() != SubtypeManager.class
                || !(subtypeManager instanceof final SubtypeManagerAccessor managerAccess)) {
            return null;
        }
        final Object interpreters = managerAccess.jeirewired$interpreters();
        if (interpreters == null
                || interpreters.getClass() != SubtypeInterpreters.class
                || !(interpreters instanceof final SubtypeInterpretersAccessor interpretersAccess)) {
            return null;
        }
        return interpretersAccess.jeirewired$map();
    }

    public static Object find(final ITypedIngredient<?> ingredient, final Map<Object, ?> itemSubtypes) {
        return find(ingredient, itemSubtypes, null);
    }

    public static Object find(final ITypedIngredient<?> ingredient,
            final Map<Object, ?> itemSubtypes,
            final LookupCache lookupCache) {
        if (!(ingredient instanceof final TypedItemStack typedStack)) {
            return null;
        }

        // A FullTypedItemStackAccessor supplies the real count. Other item ingredients count as 1.
        final int count = ingredient instanceof final FullTypedItemStackAccessor full ? full.jeirewired$count() : 1;
        return baseUid(typedStack.getBaseIngredient(VanillaTypes.ITEM_STACK), count, itemSubtypes, lookupCache);
    }

    static Object baseUid(final Object item, final int count, final Map<Object, ?> itemSubtypes) {
        return baseUid(item, count, itemSubtypes, null);
    }

    static Object baseUid(final Object item,
            final int count,
            final Map<Object, ?> itemSubtypes,
            final LookupCache lookupCache) {
        // A zero or negative count gives null before the map is consulted.
        if (count <= 0) {
            return null;
        }
        // An item that is a key in the subtype map gives null, since it cannot be identified by
        // item alone. Any other item is returned as its own key. The LookupCache path asks the
        // same containsKey question.
        return lookupCache == null
                ? itemSubtypes.containsKey(item) ? null : item
                : lookupCache.hasSubtype(item, itemSubtypes) ? null : item;
    }

    /**
     * Holds no state. hasSubtype answers the same containsKey check used on the path without a
     * cache.
     */
    public static final class LookupCache {
        private boolean hasSubtype(final Object item, final Map<Object, ?> subtypes) {
            return subtypes.containsKey(item);
        }
    }
}
