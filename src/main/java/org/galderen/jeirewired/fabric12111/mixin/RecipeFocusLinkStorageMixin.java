/*
 * Gives each RecipeTypeData instance its own FocusLinkStorage and routes the Map.put in
 * addFocusLinks and the Map.get in getFocusLinks through it. Writes and reads of a recipe's focus
 * links therefore pass through the same object. Both redirects also hand over the original map.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import java.util.Map;

import org.galderen.jeirewired.fabric12111.shared.jeirewired.FocusLinkStorage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "mezz/jei/library/recipes/collect/RecipeTypeData", remap = false)
public abstract class RecipeFocusLinkStorageMixin {

    @Unique
    private final FocusLinkStorage jeirewired$focusLinks = new FocusLinkStorage();

    @Redirect(method = "addFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$storeLinks(Map<Object, Object> links, Object recipe, Object recipeLinks) {
        return jeirewired$focusLinks.put(links, recipe, recipeLinks);
    }

    @Redirect(method = "getFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$readLinks(Map<Object, Object> links, Object recipe) {
        return jeirewired$focusLinks.get(links, recipe);
    }
}
