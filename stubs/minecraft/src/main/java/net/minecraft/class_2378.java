package net.minecraft;

/**
 * Stand-in for Minecraft's Registry, intermediary name.
 */
public interface class_2378<T> extends Iterable<T> {
}
