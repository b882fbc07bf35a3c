/*
 * Adds a FocusLinkStorage to each RecipeTypeData instance and routes that class's focus-link map
 * writes in addFocusLinks and reads in getFocusLinks through it, handing it the original map
 * together with each key.
 */
package org.galderen.jeirewired.neo1211.mixin;

import java.util.Map;

import org.galderen.jeirewired.neo1211.shared.jeirewired.FocusLinkStorage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "mezz.jei.library.recipes.collect.RecipeTypeData", remap = false)
public abstract class RecipeFocusLinkStorageMixin {
    /**
     * Created once per RecipeTypeData. Both redirects must use this same instance, or links stored
     * by one would not be found by the other.
     */
    @Unique
    private final FocusLinkStorage jeirewired$focusLinks = new FocusLinkStorage();

    @Redirect(method = "addFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$storeLinks(Map<Object, Object> links, Object key, Object value) {
        return this.jeirewired$focusLinks.put(links, key, value);
    }

    @Redirect(method = "getFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$readLinks(Map<Object, Object> links, Object key) {
        return this.jeirewired$focusLinks.get(links, key);
    }
}
