/*
 * Reads JEI's item subtype interpreter map by walking accessor mixins from the item-stack
 * ingredient helper down to SubtypeInterpreters. It then uses that map to give an item stack a
 * base uid: the base item when it has no subtype entry, otherwise null. Every failed step yields
 * null, so callers must handle null from both itemSubtypes and find.
 */
package org.galderen.jeirewired.fabric1211;

import java.util.Map;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.ingredients.itemStacks.TypedItemStack;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.ingredients.subtypes.SubtypeManager;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import org.galderen.jeirewired.fabric1211.mixin.FullTypedItemStackAccessor;
import org.galderen.jeirewired.fabric1211.mixin.ItemStackHelperAccessor;
import org.galderen.jeirewired.fabric1211.mixin.StackHelperAccessor;
import org.galderen.jeirewired.fabric1211.mixin.SubtypeInterpretersAccessor;
import org.galderen.jeirewired.fabric1211.mixin.SubtypeManagerAccessor;

public final class RecipeItemUid {
    /**
     * Read once at class load, so changing the property later has no effect.
     */
    private static final boolean DISABLED = Boolean.getBoolean("jeirewired.disableRecipeItemUid");

    private RecipeItemUid() {
    }

    public static Map<Object, ?> itemSubtypes(IIngredientManager ingredientManager) {
        if (DISABLED) {
            return null;
        }

        Object helper = ingredientManager.getIngredientHelper(VanillaTypes.ITEM_STACK);
        // Only the exact JEI classes are accepted; a subclass or a different helper returns null
        // instead of a map.
        if (helper.getClass() != ItemStackHelper.class
            || !(helper instanceof ItemStackHelperAccessor helperAccess)
            || !(helperAccess.jeirewired$stackHelper() instanceof StackHelperAccessor stackHelper)) {
            return null;
        }

        Object subtypeManager = stackHelper.jeirewired$subtypeManager();
        if (subtypeManager == null
            || subtypeManager.getClass() != SubtypeManager.class
            || !(subtypeManager instanceof SubtypeManagerAccessor manager)) {
            return null;
        }

        Object interpreters = manager.jeirewired$interpreters();
        if (interpreters == null
            || interpreters.getClass() != SubtypeInterpreters.class
            || !(interpreters instanceof SubtypeInterpretersAccessor accessor)) {
            return null;
        }

        return accessor.jeirewired$map();
    }

    public static Object find(ITypedIngredient<?> ingredient, Map<Object, ?> itemSubtypes) {
        return find(ingredient, itemSubtypes, null);
    }

    public static Object find(ITypedIngredient<?> ingredient, Map<Object, ?> itemSubtypes, LookupCache lookupCache) {
        if (!(ingredient instanceof TypedItemStack typedStack)) {
            return null;
        }

        // Uses the count the accessor exposes when the ingredient implements it, otherwise treats
        // the stack as one item.
        int count = ingredient instanceof FullTypedItemStackAccessor accessor
            ? accessor.jeirewired$count()
            : 1;
        return baseUid(typedStack.getBaseIngredient(VanillaTypes.ITEM_STACK), count, itemSubtypes, lookupCache);
    }

    static Object baseUid(Object item, int count, Map<Object, ?> itemSubtypes) {
        return baseUid(item, count, itemSubtypes, null);
    }

    static Object baseUid(Object item, int count, Map<Object, ?> itemSubtypes, LookupCache lookupCache) {
        // A zero or negative count gives no uid.
        if (count <= 0) {
            return null;
        }
        // itemSubtypes must be non-null here. An item with a subtype entry returns null because
        // the item alone does not identify its stack.
        boolean hasSubtype = lookupCache == null ? itemSubtypes.containsKey(item) : lookupCache.hasSubtype(item, itemSubtypes);
        return hasSubtype ? null : item;
    }

    /**
     * Holds no state; its lookup gives the same answer as calling containsKey directly.
     */
    public static final class LookupCache {
        private boolean hasSubtype(Object item, Map<Object, ?> itemSubtypes) {
            return itemSubtypes.containsKey(item);
        }
    }
}
