package net.minecraft.core;

import net.minecraft.class_6880;

/**
 * Stand-in for Minecraft's Holder.
 */
public interface Holder<T> extends class_6880<T> {
}
