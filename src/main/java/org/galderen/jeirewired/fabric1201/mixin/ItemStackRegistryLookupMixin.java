/*
 * Routes the item-stack helper's registry lookup in getResourceLocation through an
 * ItemRegistryLookup, which receives the platform helper and registry key that the original call
 * would have used.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import mezz.jei.common.platform.IPlatformHelper;
import mezz.jei.common.platform.IPlatformRegistry;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import net.minecraft.class_2378;
import net.minecraft.class_5321;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.ItemRegistryLookup;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ItemStackHelper.class, remap = false)
public abstract class ItemStackRegistryLookupMixin {
    /**
     * One lookup object is created per ItemStackHelper instance, so whatever it keeps is not
     * shared between helpers.
     */
    @Unique
    private final ItemRegistryLookup jeirewired$itemRegistry = new ItemRegistryLookup();

    /**
     * The resolver's result replaces the registry that IPlatformHelper.getRegistry would have
     * returned.
     */
    @Redirect(method = "getResourceLocation", at = @At(value = "INVOKE", target = "Lmezz/jei/common/platform/IPlatformHelper;getRegistry(Lnet/minecraft/class_5321;)Lmezz/jei/common/platform/IPlatformRegistry;"))
    private <T> IPlatformRegistry<T> jeirewired$resolveItemRegistry(
        IPlatformHelper platform,
        class_5321<? extends class_2378<T>> key
    ) {
        return jeirewired$itemRegistry.resolve(platform, key);
    }
}
