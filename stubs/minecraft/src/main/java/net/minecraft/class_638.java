package net.minecraft;

import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's ClientLevel, intermediary name.
 */
public class class_638 extends Level {
}
