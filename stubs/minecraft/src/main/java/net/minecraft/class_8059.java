package net.minecraft;

import net.minecraft.world.Container;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Stand-in for Minecraft's smithing recipe (1.20.1 form, over a container), intermediary name.
 */
public interface class_8059 extends Recipe<Container> {
}
