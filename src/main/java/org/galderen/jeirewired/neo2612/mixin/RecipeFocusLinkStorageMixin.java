package org.galderen.jeirewired.neo2612.mixin;

import java.util.Map;

import org.galderen.jeirewired.neo2612.shared.jeirewired.FocusLinkStorage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(targets = "mezz.jei.library.recipes.collect.RecipeTypeData", remap = false)
public abstract class RecipeFocusLinkStorageMixin {
    /**
     * One FocusLinkStorage per RecipeTypeData instance.
     */
    @Unique
    private final FocusLinkStorage jeirewired$focusLinks = new FocusLinkStorage();

    /**
     * Store and read go through the same per-instance storage, so links written here are what the
     * read returns.
     */
    private Object jeirewired$storeLinks(final Map<Object, Object> links, final Object recipe, final Object value) {
        return this.jeirewired$focusLinks.put(links, recipe, value);
    }

    private Object jeirewired$readLinks(final Map<Object, Object> links, final Object recipe) {
        return this.jeirewired$focusLinks.get(links, recipe);
    }
}
