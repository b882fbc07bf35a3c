package org.galderen.jeirewired.fabric1201.mixin;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import mezz.jei.library.recipes.collect.RecipeTypeData;

import org.galderen.shared.jeirewired.IdentityMembershipSet;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = RecipeTypeData.class, remap = false)
public abstract class RecipeHiddenMembershipMixin {

    /**
     * Wraps the given map as a membership set that compares recipes by reference.
     */
    private <T> Set<T> jeirewired$hiddenMembership(Map<T, Boolean> map) {
        // Collections.newSetFromMap requires an empty map and throws otherwise; the returned set
        // stays backed by that map.
        return new IdentityMembershipSet<>(Collections.newSetFromMap(map));
    }
}
