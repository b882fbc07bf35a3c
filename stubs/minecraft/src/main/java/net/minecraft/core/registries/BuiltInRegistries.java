package net.minecraft.core.registries;

import net.minecraft.class_7923;
import net.minecraft.core.MappedRegistry;
import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's built-in registries.
 */
public class BuiltInRegistries extends class_7923 {
    @SuppressWarnings("unchecked")
    public static final MappedRegistry<Item> ITEM = (MappedRegistry<Item>) field_41178;
    public static final MappedRegistry<Item> f_257033_ = ITEM;
}
