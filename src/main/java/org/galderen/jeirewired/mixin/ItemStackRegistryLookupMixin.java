/*
 * Replaces the platform registry lookup made in both ItemStackHelper.getResourceLocation and
 * isIngredientOnServer with ItemRegistryLookup.resolve. Each ItemStackHelper instance gets one
 * lookup object, which both methods share.
 */
package org.galderen.jeirewired.mixin;

import mezz.jei.common.platform.IPlatformHelper;
import mezz.jei.common.platform.IPlatformRegistry;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import org.galderen.shared.jeirewired.ItemRegistryLookup;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ItemStackHelper.class, remap = false)
public abstract class ItemStackRegistryLookupMixin {
    /**
     * Created once per helper instance and never reassigned, so anything ItemRegistryLookup keeps
     * between calls lasts as long as the helper does.
     */
    @Unique
    private final ItemRegistryLookup jeirewired$itemRegistry = new ItemRegistryLookup();

    @Redirect(method = {"getResourceLocation", "isIngredientOnServer"}, at = @At(value = "INVOKE", target = "Lmezz/jei/common/platform/IPlatformHelper;getRegistry(Lnet/minecraft/resources/ResourceKey;)Lmezz/jei/common/platform/IPlatformRegistry;"))
    private <T> IPlatformRegistry<T> jeirewired$resolveItemRegistry(
        IPlatformHelper platform,
        ResourceKey<? extends Registry<T>> key
    ) {
        // The same redirect serves both target methods, so both receive registries from this one
        // shared lookup, which is given the platform helper and the requested key.
        return jeirewired$itemRegistry.resolve(platform, key);
    }
}
