package net.minecraft.world.item.crafting;

import net.minecraft.class_8059;

/**
 * Stand-in for Minecraft's smithing recipe (1.20.1 form, over a container).
 */
public interface SmithingRecipe extends class_8059 {
}
