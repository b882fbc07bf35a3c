package net.minecraft.client.gui.screens;

/**
 * Stand-in for Minecraft's screen.
 */
public class Screen {
}
