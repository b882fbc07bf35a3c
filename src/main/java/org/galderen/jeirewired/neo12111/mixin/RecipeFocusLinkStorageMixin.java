/*
 * Moves RecipeTypeData's per-recipe focus links into a FocusLinkStorage kept on each
 * RecipeTypeData instance. The Map.put in addFocusLinks and the Map.get in getFocusLinks are both
 * redirected to that object, which also receives JEI's original map. A write and a later read
 * therefore go through the same storage, so both redirects must be kept together.
 */
package org.galderen.jeirewired.neo12111.mixin;

import java.util.Map;

import org.galderen.jeirewired.neo12111.shared.jeirewired.FocusLinkStorage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "mezz.jei.library.recipes.collect.RecipeTypeData", remap = false)
public abstract class RecipeFocusLinkStorageMixin {

    @Unique
    private final FocusLinkStorage jeirewired$focusLinks = new FocusLinkStorage();

    @Redirect(method = "addFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$storeLinks(Map<Object, Object> links, Object recipe, Object recipeLinks) {
        return this.jeirewired$focusLinks.put(links, recipe, recipeLinks);
    }

    @Redirect(method = "getFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$readLinks(Map<Object, Object> links, Object recipe) {
        return this.jeirewired$focusLinks.get(links, recipe);
    }
}
