package mezz.jei.common.platform;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for JEI's view of a game registry.
 */
public interface IPlatformRegistry<T> {
    Stream<T> getValues();

    Optional<ResourceLocation> getRegistryName(T entry);
}
