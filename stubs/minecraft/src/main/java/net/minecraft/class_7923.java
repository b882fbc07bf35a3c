package net.minecraft;

/**
 * Stand-in for Minecraft's BuiltInRegistries, intermediary name.
 */
public class class_7923 {
}
