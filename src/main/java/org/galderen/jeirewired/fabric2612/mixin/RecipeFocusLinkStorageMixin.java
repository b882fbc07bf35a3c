package org.galderen.jeirewired.fabric2612.mixin;

import java.util.Map;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.FocusLinkStorage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * stores recipe focus links in a FocusLinkStorage
 */
@Mixin(targets = "mezz.jei.library.recipes.collect.RecipeTypeData", remap = false)
public abstract class RecipeFocusLinkStorageMixin {

    @Unique
    private final FocusLinkStorage jeirewired$focusLinks = new FocusLinkStorage();

    /**
     * the target's own values map is passed along with the recipe, and whatever FocusLinkStorage
     * returns is handed back unchanged.
     */
    private Object jeirewired$storeLinks(Map<Object, Object> values, Object recipe, Object links) {
        return jeirewired$focusLinks.put(values, recipe, links);
    }

    private Object jeirewired$readLinks(Map<Object, Object> values, Object recipe) {
        return jeirewired$focusLinks.get(values, recipe);
    }
}
