package mezz.jei.forge.platform;

import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import mezz.jei.common.platform.IPlatformHelper;
import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.common.platform.IPlatformRegistry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for JEI's Forge platform helper: the item registry, seen through the game's registry.
 */
public class PlatformHelper implements IPlatformHelper {
    private final RecipeHelper recipeHelper = new RecipeHelper();

    @Override
    @SuppressWarnings("unchecked")
    public <T> IPlatformRegistry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        // Any key other than the item registry throws here, unlike JEI's Forge helper, which wraps
        // whichever Forge registry the key names.
        if ((Object) key != Registries.ITEM) {
            throw new IllegalArgumentException("No registry stand-in for " + key);
        }
        Registry<T> registry = (Registry<T>) BuiltInRegistries.ITEM;
        return new IPlatformRegistry<>() {
            @Override
            public Stream<T> getValues() {
                return StreamSupport.stream(registry.spliterator(), false);
            }

            @Override
            public Optional<ResourceLocation> getRegistryName(T entry) {
                return Optional.ofNullable(registry.getKey(entry));
            }
        };
    }

    @Override
    public IPlatformRecipeHelper getRecipeHelper() {
        return recipeHelper;
    }
}
