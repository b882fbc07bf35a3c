package net.minecraft;

import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's Recipe, intermediary name: whether an input matches.
 */
public interface class_1860<C> {
    boolean method_8115(C input, Level level);
}
