package net.minecraft;

/**
 * Stand-in for Minecraft's RecipeInput (1.21), intermediary name.
 */
public interface class_9695 {
}
