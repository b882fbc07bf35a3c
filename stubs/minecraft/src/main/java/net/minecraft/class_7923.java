package net.minecraft;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's BuiltInRegistries, intermediary name.
 */
public class class_7923 {
    @SuppressWarnings("rawtypes")
    public static final class_2378 field_41178 = new MappedRegistry<Item>(Registries.ITEM);
}
