/*
 * Resolves the item that serves as a recipe ingredient's identity. itemSubtypes reaches into JEI's
 * item stack helper through accessor mixins to get its subtype interpreter map. find and baseUid
 * then return the item itself only when the item has a positive count and no entry in that map. A
 * null map from itemSubtypes means the caller cannot use this path.
 */
package org.galderen.jeirewired.forge1211;

import java.util.Map;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.ingredients.itemStacks.TypedItemStack;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.ingredients.subtypes.SubtypeManager;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import org.galderen.jeirewired.forge1211.mixin.FullTypedItemStackAccessor;
import org.galderen.jeirewired.forge1211.mixin.ItemStackHelperAccessor;
import org.galderen.jeirewired.forge1211.mixin.StackHelperAccessor;
import org.galderen.jeirewired.forge1211.mixin.SubtypeInterpretersAccessor;
import org.galderen.jeirewired.forge1211.mixin.SubtypeManagerAccessor;

public final class RecipeItemUid {
    private static final boolean DISABLED = Boolean.getBoolean("jeirewired.disableRecipeItemUid");

    private RecipeItemUid() {
    }

    public static Map<Object, ?> itemSubtypes(IIngredientManager ingredientManager) {
        if (DISABLED) {
            return null;
        }
        // Each step below requires the exact JEI class, not a subclass, along with the matching
        // accessor; any mismatch or null returns null.
        Object helper = ingredientManager.getIngredientHelper((IIngredientType) VanillaTypes.ITEM_STACK);
        if (helper.getClass() != ItemStackHelper.class
                || !(helper instanceof ItemStackHelperAccessor helperAccess)) {
            return null;
        }
        Object stackHelper = helperAccess.jeirewired$stackHelper();
        if (!(stackHelper instanceof StackHelperAccessor stackAccess)) {
            return null;
        }
        Object subtypeManager = stackAccess.jeirewired$subtypeManager();
        if (subtypeManager == null
                || subtypeManager.getClass() != SubtypeManager.class
                || !(subtypeManager instanceof SubtypeManagerAccessor managerAccess)) {
            return null;
        }
        Object interpreters = managerAccess.jeirewired$interpreters();
        if (interpreters == null
                || interpreters.getClass() != SubtypeInterpreters.class
                || !(interpreters instanceof SubtypeInterpretersAccessor interpretersAccess)) {
            return null;
        }
        return interpretersAccess.jeirewired$map();
    }

    public static Object find(ITypedIngredient<?> ingredient, Map<Object, ?> itemSubtypes) {
        return find(ingredient, itemSubtypes, null);
    }

    public static Object find(ITypedIngredient<?> ingredient, Map<Object, ?> itemSubtypes, LookupCache lookupCache) {
        if (!(ingredient instanceof TypedItemStack typedStack)) {
            return null;
        }
        // Stacks without the accessor count as 1.
        int count = ingredient instanceof FullTypedItemStackAccessor full
                ? full.jeirewired$count()
                : 1;
        return baseUid(typedStack.getBaseIngredient(VanillaTypes.ITEM_STACK), count, itemSubtypes, lookupCache);
    }

    static Object baseUid(Object item, int count, Map<Object, ?> itemSubtypes) {
        return baseUid(item, count, itemSubtypes, null);
    }

    /**
     * Returns null for a count of zero or less, or for an item with a registered subtype
     * interpreter. For example, count 3 with an item absent from the map returns that item.
     */
    static Object baseUid(Object item, int count, Map<Object, ?> itemSubtypes, LookupCache lookupCache) {
        if (count <= 0) {
            return null;
        }
        boolean hasSubtype = lookupCache == null ? itemSubtypes.containsKey(item) : lookupCache.hasSubtype(item, itemSubtypes);
        return hasSubtype ? null : item;
    }

    /**
     * hasSubtype answers with the map's containsKey, so passing a cache gives the same result as
     * passing none.
     */
    public static final class LookupCache {
        private boolean hasSubtype(Object item, Map<Object, ?> subtypes) {
            return subtypes.containsKey(item);
        }
    }
}
