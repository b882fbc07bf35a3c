package net.minecraft.core.registries;

import net.minecraft.class_7923;
import net.minecraft.core.MappedRegistry;
import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's built-in registries.
 */
@SuppressWarnings("unchecked")
public class BuiltInRegistries extends class_7923 {
    public static final MappedRegistry<Item> ITEM = field_41178;
    public static final MappedRegistry<Item> f_257033_ = ITEM;
}
