package net.minecraft.world.entity.player;

/**
 * Stand-in for Minecraft's player.
 */
public class Player {
}
