package mezz.jei.api;

import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for JEI's plugin interface: each registration phase is a method the starter calls.
 */
public interface IModPlugin {
    ResourceLocation getPluginUid();

    default void registerItemSubtypes(Object registration) {
    }

    default void registerRecipes(Object registration) {
    }

    default void onRuntimeAvailable(IJeiRuntime runtime) {
    }
}
