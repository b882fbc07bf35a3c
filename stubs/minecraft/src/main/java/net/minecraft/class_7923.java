package net.minecraft;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's BuiltInRegistries, intermediary name. The item registry is raw, since
 * the ports hand it items by their Mojang or their intermediary name.
 */
@SuppressWarnings("rawtypes")
public class class_7923 {
    public static final MappedRegistry field_41178 = new MappedRegistry<Item>(Registries.ITEM);
}
