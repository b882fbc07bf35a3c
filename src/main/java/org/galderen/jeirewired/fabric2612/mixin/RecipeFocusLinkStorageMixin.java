/*
 * Diverts the Map.put call in RecipeTypeData.addFocusLinks and the Map.get call in getFocusLinks
 * to a FocusLinkStorage owned by that RecipeTypeData. Each call passes JEI's original map along
 * with the recipe, so writes and reads go through the same storage object.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import java.util.Map;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.FocusLinkStorage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * stores recipe focus links in a FocusLinkStorage
 */
@Mixin(targets = "mezz.jei.library.recipes.collect.RecipeTypeData", remap = false)
public abstract class RecipeFocusLinkStorageMixin {

    /**
     * Created with each RecipeTypeData instance, so every recipe type has its own storage, and
     * both redirects below share it.
     */
    @Unique
    private final FocusLinkStorage jeirewired$focusLinks = new FocusLinkStorage();

    /**
     * Whatever the storage returns stands in for the previous value that Map.put would have
     * returned.
     */
    @Redirect(method = "addFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$storeLinks(Map<Object, Object> values, Object recipe, Object links) {
        return jeirewired$focusLinks.put(values, recipe, links);
    }

    @Redirect(method = "getFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$readLinks(Map<Object, Object> values, Object recipe) {
        return jeirewired$focusLinks.get(values, recipe);
    }
}
