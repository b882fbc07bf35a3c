package mezz.jei.library.plugins.vanilla;

import mezz.jei.api.IModPlugin;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for JEI's vanilla plugin.
 */
public class VanillaPlugin implements IModPlugin {
    /**
     * Unlike JEI's vanilla plugin, it registers nothing.
     */
    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("jei", "minecraft");
    }
}
