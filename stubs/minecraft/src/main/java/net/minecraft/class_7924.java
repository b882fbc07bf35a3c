package net.minecraft;

/**
 * Stand-in for Minecraft's Registries, intermediary name.
 */
public class class_7924 {
}
