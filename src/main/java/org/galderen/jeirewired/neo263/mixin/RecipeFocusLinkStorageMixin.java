/*
 * Gives each JEI RecipeTypeData its own FocusLinkStorage and routes the focus-link map writes in
 * addFocusLinks and reads in getFocusLinks through it. The original map is passed on each call, so
 * FocusLinkStorage decides how it is used; writes and reads must both go through it to stay
 * consistent.
 */
package org.galderen.jeirewired.neo263.mixin;

import java.util.Map;

import org.galderen.jeirewired.neo263.shared.jeirewired.FocusLinkStorage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "mezz.jei.library.recipes.collect.RecipeTypeData", remap = false)
public abstract class RecipeFocusLinkStorageMixin {
    /**
     * Created with each RecipeTypeData instance and not shared between them.
     */
    @Unique
    private final FocusLinkStorage jeirewired$focusLinks = new FocusLinkStorage();

    @Redirect(method = "addFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$storeLinks(Map<Object, Object> map, Object recipe, Object links) {
        // Whatever FocusLinkStorage returns stands in for the result of Map.put.
        return jeirewired$focusLinks.put(map, recipe, links);
    }

    @Redirect(method = "getFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$readLinks(Map<Object, Object> map, Object recipe) {
        return jeirewired$focusLinks.get(map, recipe);
    }
}
