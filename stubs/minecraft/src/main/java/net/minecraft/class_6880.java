package net.minecraft;

/**
 * Stand-in for Minecraft's Holder, intermediary name.
 */
public interface class_6880<T> {
}
