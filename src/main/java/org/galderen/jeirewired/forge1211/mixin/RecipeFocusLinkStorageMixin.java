package org.galderen.jeirewired.forge1211.mixin;

import java.util.Map;

import org.galderen.jeirewired.forge1211.shared.jeirewired.FocusLinkStorage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(targets = "mezz.jei.library.recipes.collect.RecipeTypeData", remap = false)
public abstract class RecipeFocusLinkStorageMixin {
    /**
     * Each RecipeTypeData instance has its own storage.
     */
    @Unique
    private final FocusLinkStorage jeirewired$focusLinks = new FocusLinkStorage();

    /**
     * Writing and reading links both go through this one storage, with the map and recipe passed
     * in each time.
     */
    private Object jeirewired$storeLinks(Map<Object, Object> map, Object recipe, Object links) {
        return jeirewired$focusLinks.put(map, recipe, links);
    }

    private Object jeirewired$readLinks(Map<Object, Object> map, Object recipe) {
        return jeirewired$focusLinks.get(map, recipe);
    }
}
