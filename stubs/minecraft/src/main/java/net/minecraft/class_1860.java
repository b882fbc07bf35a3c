package net.minecraft;

/**
 * Stand-in for Minecraft's Recipe, intermediary name.
 */
public interface class_1860<C> {
}
