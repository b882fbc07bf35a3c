/*
 * Builds neo1211 test data: one shared ingredient manager for item stacks, and list element info
 * whose name, index and tag come from the arguments.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.gui.ingredients.ListElement;
import mezz.jei.gui.ingredients.ListElementInfo;
import mezz.jei.library.ingredients.IngredientManager;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.ingredients.subtypes.SubtypeManager;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Item stacks and JEI list elements for the neo1211 tests. */
final class Fixtures {
    /**
     * Registers the item stack type with JEI's item stack helper, which is backed by a subtype
     * manager.
     */
    @SuppressWarnings("unchecked")
    static final IngredientManager MANAGER = new IngredientManager()
            .register(VanillaTypes.ITEM_STACK, new ItemStackHelper(new SubtypeManager(new SubtypeInterpreters())));

    private Fixtures() {
    }

    /** An item stack element named name, created index (and sort index) index, tagged c:<second word>. */
    @SuppressWarnings("unchecked")
    static ListElementInfo<ItemStack> info(int index, String name) {
        // Each call makes a new Item, so no two elements share an item.
        ListElement<ItemStack> element = new ListElement<>(new TypedIngredient<>(VanillaTypes.ITEM_STACK, new ItemStack(new Item())), index);
        // info(1, "iron ingot") gets the id minecraft:item_1 and the tag c:ingot. A name without a
        // space throws, because split gives no second word.
        return new ListElementInfo<>(element, name, "Minecraft", ResourceLocation.fromNamespaceAndPath("minecraft", "item_" + index),
                List.of("c:" + name.split(" ")[1]), List.of());
    }
}
