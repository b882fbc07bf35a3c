package mezz.jei.common.platform;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/**
 * Stand-in for JEI's platform helper.
 */
public interface IPlatformHelper {
    <T> IPlatformRegistry<T> getRegistry(ResourceKey<? extends Registry<T>> key);

    IPlatformRecipeHelper getRecipeHelper();
}
