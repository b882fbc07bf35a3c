package mezz.jei.common.platform;

import net.minecraft.class_2378;
import net.minecraft.class_5321;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/**
 * Stand-in for JEI's platform helper.
 */
public interface IPlatformHelper {
    <T> IPlatformRegistry<T> getRegistry(ResourceKey<? extends Registry<T>> key);

    @SuppressWarnings({"unchecked", "rawtypes"})
    default <T> IPlatformRegistry<T> getRegistry(class_5321<? extends class_2378<T>> key) {
        return getRegistry((ResourceKey) key);
    }

    IPlatformRecipeHelper getRecipeHelper();
}
