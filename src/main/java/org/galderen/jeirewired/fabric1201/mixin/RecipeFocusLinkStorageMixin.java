/*
 * Routes the map writes in JEI's addFocusLinks and the map reads in getFocusLinks through one
 * FocusLinkStorage per target instance, passing JEI's own map along with each recipe key so the
 * storage receives both.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.Map;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.FocusLinkStorage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Gives each recipe type data instance its own focus link storage.
 */
@Mixin(targets = "mezz/jei/library/recipes/collect/RecipeTypeData", remap = false)
public abstract class RecipeFocusLinkStorageMixin {
    @Unique
    private final FocusLinkStorage jeirewired$focusLinks = new FocusLinkStorage();

    /**
     * Each Map.put call inside addFocusLinks is replaced, and the value returned here stands in
     * for put's previous-value result.
     */
    @Redirect(method = "addFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$storeLinks(Map<Object, Object> map, Object recipe, Object links) {
        return jeirewired$focusLinks.put(map, recipe, links);
    }

    /**
     * Reads go through the same storage as the put redirect above, so the two redirects must stay
     * paired.
     */
    @Redirect(method = "getFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$readLinks(Map<Object, Object> map, Object recipe) {
        return jeirewired$focusLinks.get(map, recipe);
    }
}
