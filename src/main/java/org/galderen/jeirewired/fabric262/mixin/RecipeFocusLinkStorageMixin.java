/*
 * Sends the map write in RecipeTypeData.addFocusLinks and the map read in getFocusLinks through
 * one FocusLinkStorage per RecipeTypeData instance, and hands it JEI's own map as well, so the
 * storage decides where each recipe's links are kept and how they are found again.
 */
package org.galderen.jeirewired.fabric262.mixin;

import java.util.Map;

import org.galderen.jeirewired.fabric262.shared.jeirewired.FocusLinkStorage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "mezz.jei.library.recipes.collect.RecipeTypeData", remap = false)
public abstract class RecipeFocusLinkStorageMixin {
    /**
     * Created along with each RecipeTypeData; both redirects must go through this same instance,
     * or links stored by one would not be found by the other.
     */
    @Unique
    private final FocusLinkStorage jeirewired$focusLinks = new FocusLinkStorage();

    @Redirect(method = "addFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$storeLinks(Map<Object, Object> map, Object recipe, Object links) {
        return this.jeirewired$focusLinks.put(map, recipe, links);
    }

    @Redirect(method = "getFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$readLinks(Map<Object, Object> map, Object recipe) {
        return this.jeirewired$focusLinks.get(map, recipe);
    }
}
