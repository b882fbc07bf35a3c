package net.minecraft.core.registries;

import net.minecraft.class_7924;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Stand-in for Minecraft's registry keys.
 */
public class Registries extends class_7924 {
    public static final ResourceKey<? extends Registry<Item>> ITEM = field_41197;
    public static final ResourceKey<? extends Registry<Item>> f_256913_ = ITEM;
    public static final ResourceKey<? extends Registry<Enchantment>> ENCHANTMENT = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "enchantment"));
}
