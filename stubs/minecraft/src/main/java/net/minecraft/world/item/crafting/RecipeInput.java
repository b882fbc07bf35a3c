package net.minecraft.world.item.crafting;

/**
 * Stand-in for Minecraft's RecipeInput (1.21 and later), what a recipe is matched against.
 */
public interface RecipeInput {
}
