/*
 * Sends RecipeTypeData's focus-link map writes in addFocusLinks and reads in getFocusLinks through
 * one per-instance FocusLinkStorage. The original map is handed over on every call. Both redirects
 * share the storage, so changing one without the other breaks the link between stored and read
 * values.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import java.util.Map;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.FocusLinkStorage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(
        targets = "mezz/jei/library/recipes/collect/RecipeTypeData",
        remap = false)
public abstract class RecipeFocusLinkStorageMixin {
    /**
     * Created with each RecipeTypeData object, so links are never shared between recipe types.
     */
    @Unique
    private final FocusLinkStorage jeirewired$focusLinks = new FocusLinkStorage();

    /**
     * The returned value stands in for Map.put's previous-value result.
     */
    @Redirect(method = "addFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$storeLinks(Map<Object, Object> map, Object recipe, Object links) {
        return this.jeirewired$focusLinks.put(map, recipe, links);
    }

    @Redirect(method = "getFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$readLinks(Map<Object, Object> map, Object recipe) {
        return this.jeirewired$focusLinks.get(map, recipe);
    }
}
