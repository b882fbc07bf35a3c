package net.minecraft.world.item.crafting;

import net.minecraft.class_9695;

/**
 * Stand-in for Minecraft's RecipeInput (1.21 and later), what a recipe is matched against.
 */
public interface RecipeInput extends class_9695 {
}
