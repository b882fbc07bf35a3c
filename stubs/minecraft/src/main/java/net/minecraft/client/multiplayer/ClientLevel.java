package net.minecraft.client.multiplayer;

import net.minecraft.class_638;

/**
 * Stand-in for Minecraft's ClientLevel.
 */
public class ClientLevel extends class_638 {
}
