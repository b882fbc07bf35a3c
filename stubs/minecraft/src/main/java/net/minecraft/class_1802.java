package net.minecraft;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Stand-in for Minecraft's Items, intermediary name: a few vanilla items, registered under their
 * ids.
 */
public class class_1802 {
    public static final Item field_8118 = register("oak_planks", new Item());
    public static final Item field_8600 = register("stick", new Item());
    public static final Item field_8574 = register("potion", new Item());

    protected static <T extends Item> T register(String path, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("minecraft", path), item);
    }
}
