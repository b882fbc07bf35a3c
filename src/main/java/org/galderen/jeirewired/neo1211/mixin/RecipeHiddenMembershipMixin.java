package org.galderen.jeirewired.neo1211.mixin;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import mezz.jei.library.recipes.collect.RecipeTypeData;

import org.galderen.shared.jeirewired.IdentityMembershipSet;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = RecipeTypeData.class, remap = false)
public abstract class RecipeHiddenMembershipMixin {
    /**
     * newSetFromMap requires an empty map. The set writes through to the map, so adds and removes
     * change the recipes map.
     */
    private <T> Set<T> jeirewired$hiddenMembership(Map<T, Boolean> recipes) {
        return new IdentityMembershipSet<>(Collections.<T>newSetFromMap(recipes));
    }
}
