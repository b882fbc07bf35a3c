package net.minecraft;

/**
 * Stand-in for Minecraft's RecipeInput, intermediary name.
 */
public interface class_9695 {
}
