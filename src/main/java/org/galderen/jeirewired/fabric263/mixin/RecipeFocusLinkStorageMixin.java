/*
 * Routes RecipeTypeData's focus-link Map.put in addFocusLinks and Map.get in getFocusLinks through
 * one FocusLinkStorage per instance, so stores and reads pass through the same object and have to
 * be changed together.
 */
package org.galderen.jeirewired.fabric263.mixin;

import java.util.Map;

import org.galderen.jeirewired.fabric263.shared.jeirewired.FocusLinkStorage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "mezz.jei.library.recipes.collect.RecipeTypeData", remap = false)
public abstract class RecipeFocusLinkStorageMixin {
    /**
     * Created once per RecipeTypeData and handed JEI's original map plus the recipe key on every
     * put and get.
     */
    @Unique
    private final FocusLinkStorage jeirewired$focusLinks = new FocusLinkStorage();

    @Redirect(method = "addFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$storeLinks(Map<Object, Object> map, Object recipe, Object links) {
        return jeirewired$focusLinks.put(map, recipe, links);
    }

    @Redirect(method = "getFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$readLinks(Map<Object, Object> map, Object recipe) {
        return jeirewired$focusLinks.get(map, recipe);
    }
}
