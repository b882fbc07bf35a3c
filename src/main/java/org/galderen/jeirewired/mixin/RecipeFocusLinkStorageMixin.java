/*
 * Intercepts the Map.put in RecipeTypeData.addFocusLinks and the Map.get in getFocusLinks, sending
 * both through one FocusLinkStorage per RecipeTypeData instance. The original focus-link map is
 * passed along on each call. The returned values stand in for put's previous value and get's
 * result. Because both sides are redirected, links are written and read back through the same
 * object.
 */
package org.galderen.jeirewired.mixin;

import java.util.Map;

import org.galderen.shared.jeirewired.FocusLinkStorage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "mezz.jei.library.recipes.collect.RecipeTypeData", remap = false)
public abstract class RecipeFocusLinkStorageMixin {
    @Unique
    private final FocusLinkStorage jeirewired$focusLinks = new FocusLinkStorage();

    /**
     * The maps are typed as raw Object maps, so the redirect matches the erased Map.put descriptor
     * whatever the map's generic types.
     */
    @Redirect(method = "addFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$storeLinks(
        Map<Object, Object> focusLinks,
        Object recipe,
        Object links
    ) {
        return jeirewired$focusLinks.put(focusLinks, recipe, links);
    }

    @Redirect(method = "getFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$readLinks(Map<Object, Object> focusLinks, Object recipe) {
        return jeirewired$focusLinks.get(focusLinks, recipe);
    }
}
