package net.minecraft.world.item.alchemy;

/**
 * Stand-in for Minecraft's PotionBrewing (1.20.5 and later), the brewing mixes of a world.
 */
public class PotionBrewing {
}
