/*
 * Finds the item subtype interpreter map by walking from JEI's item stack ingredient helper to its
 * subtype manager and then to its interpreters, using this package's accessor mixins at each step.
 * Any step that is missing or not the exact expected class gives null. Callers fetch the map once
 * with itemSubtypes and reuse it in find for each ingredient. find returns the base item stack as
 * the uid only when the count is positive and the base ingredient is absent from that map;
 * otherwise it returns null.
 */
package org.galderen.jeirewired.fabric1201;

import java.util.Map;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.ingredients.itemStacks.TypedItemStack;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.ingredients.subtypes.SubtypeManager;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import org.galderen.jeirewired.fabric1201.mixin.FullTypedItemStackAccessor;
import org.galderen.jeirewired.fabric1201.mixin.ItemStackHelperAccessor;
import org.galderen.jeirewired.fabric1201.mixin.SubtypeInterpretersAccessor;
import org.galderen.jeirewired.fabric1201.mixin.SubtypeManagerAccessor;

public final class RecipeItemUid {
    /**
     * Read once at class load with Boolean.getBoolean; -Djeirewired.disableRecipeItemUid=true
     * makes every itemSubtypes call return null.
     */
    private static final boolean DISABLED = Boolean.getBoolean("jeirewired.disableRecipeItemUid");

    private RecipeItemUid() {
    }

    public static Map<Object, ?> itemSubtypes(IIngredientManager ingredientManager) {
        if (DISABLED) {
            return null;
        }

        Object helper = ingredientManager.getIngredientHelper(VanillaTypes.ITEM_STACK);
        // Exact class comparison rejects subclasses of ItemStackHelper even if they carry the
        // accessor mixin, so they also give null.
        if (helper.getClass() != ItemStackHelper.class
                || !(helper instanceof ItemStackHelperAccessor helperAccess)) {
            return null;
        }

        Object manager = helperAccess.jeirewired$subtypeManager();
        if (manager == null
                || manager.getClass() != SubtypeManager.class
                || !(manager instanceof SubtypeManagerAccessor managerAccess)) {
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

    /**
     * The map must be non-null here, because the lookup calls containsKey on it directly.
     */
    public static Object find(ITypedIngredient<?> ingredient, Map<Object, ?> itemSubtypes) {
        return find(ingredient, itemSubtypes, null);
    }

    public static Object find(ITypedIngredient<?> ingredient, Map<Object, ?> itemSubtypes, LookupCache lookupCache) {
        if (!(ingredient instanceof TypedItemStack typedItemStack)) {
            return null;
        }

        // Only stacks that implement the count accessor report their real count; any other
        // TypedItemStack counts as 1 and passes the amount check.
        int amount = ingredient instanceof FullTypedItemStackAccessor full
                ? full.jeirewired$count()
                : 1;
        return baseUid(
                typedItemStack.getBaseIngredient(VanillaTypes.ITEM_STACK),
                amount,
                itemSubtypes,
                lookupCache
        );
    }

    static Object baseUid(Object baseItemStack, int amount, Map<Object, ?> itemSubtypes) {
        return baseUid(baseItemStack, amount, itemSubtypes, null);
    }

    static Object baseUid(Object baseItemStack, int amount, Map<Object, ?> itemSubtypes, LookupCache lookupCache) {
        // Counts such as 0 or -3 return null without touching the map.
        if (amount <= 0) {
            return null;
        }

        // Without a cache this is a direct containsKey; LookupCache.hasSubtype does the same
        // lookup, so both paths agree.
        boolean hasSubtype = lookupCache == null
                ? itemSubtypes.containsKey(baseItemStack)
                : lookupCache.hasSubtype(baseItemStack, itemSubtypes);
        // The base stack itself is the uid only when it has no subtype entry; an item with an
        // entry gives null.
        return hasSubtype ? null : baseItemStack;
    }

    public static final class LookupCache {
        private boolean hasSubtype(Object baseItemStack, Map<Object, ?> itemSubtypes) {
            return itemSubtypes.containsKey(baseItemStack);
        }
    }
}
