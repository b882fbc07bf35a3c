package net.minecraft.world.item.crafting;

import net.minecraft.class_1860;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's Recipe, under its Mojang and SRG names: whether an input matches, and
 * what it makes of it.
 */
public interface Recipe<C> extends class_1860<C> {
    default boolean m_5818_(C input, Level level) {
        return method_8115(input, level);
    }

    default boolean matches(C input, Level level) {
        return m_5818_(input, level);
    }

    ItemStack assemble(C input);
}
