package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.class_1856;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's Ingredient, under its Mojang and SRG names.
 */
public class Ingredient extends class_1856 {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    protected Ingredient(List<ItemStack> items) {
        super(items);
    }

    /**
     * Always builds a new Ingredient, even for no items, where Minecraft's Ingredient.of returns
     * EMPTY then.
     */
    public static Ingredient of(ItemStack... items) {
        return new Ingredient(List.of(items));
    }

    public static Ingredient m_151265_() {
        return EMPTY;
    }

    public ItemStack[] getItems() {
        return method_8105();
    }

    public ItemStack[] m_43908_() {
        return method_8105();
    }

    public boolean isEmpty() {
        return method_8103();
    }
}
