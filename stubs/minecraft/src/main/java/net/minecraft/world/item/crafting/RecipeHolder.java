package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's RecipeHolder (1.20.2 and later): a recipe and its id.
 */
public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
}
