/*
 * Routes the reads and writes that JEI's RecipeTypeData makes on its recipe-to-focus-link map
 * through a FocusLinkStorage kept on each instance.
 */
package org.galderen.jeirewired.neo2612.mixin;

import java.util.Map;

import org.galderen.jeirewired.neo2612.shared.jeirewired.FocusLinkStorage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "mezz.jei.library.recipes.collect.RecipeTypeData", remap = false)
public abstract class RecipeFocusLinkStorageMixin {
    /**
     * Each RecipeTypeData instance has its own storage, so link data is not shared between them.
     */
    @Unique
    private final FocusLinkStorage jeirewired$focusLinks = new FocusLinkStorage();

    /**
     * JEI's map is still passed along, and whatever FocusLinkStorage.put returns takes the place
     * of Map.put's result.
     */
    @Redirect(method = "addFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$storeLinks(final Map<Object, Object> links, final Object recipe, final Object value) {
        return this.jeirewired$focusLinks.put(links, recipe, value);
    }

    /**
     * Reads must go through the same storage as the writes above, or links added in addFocusLinks
     * would not be found here.
     */
    @Redirect(method = "getFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$readLinks(final Map<Object, Object> links, final Object recipe) {
        return this.jeirewired$focusLinks.get(links, recipe);
    }
}
