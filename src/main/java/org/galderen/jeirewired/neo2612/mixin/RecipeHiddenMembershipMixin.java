package org.galderen.jeirewired.neo2612.mixin;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import mezz.jei.library.recipes.collect.RecipeTypeData;

import org.galderen.shared.jeirewired.IdentityMembershipSet;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = RecipeTypeData.class, remap = false)
public abstract class RecipeHiddenMembershipMixin {
    /**
     * newSetFromMap needs an empty map and writes through to it; IdentityMembershipSet wraps that
     * view.
     */
    private <T> Set<T> jeirewired$hiddenMembership(final Map<T, Boolean> map) {
        return new IdentityMembershipSet<>(Collections.newSetFromMap(map));
    }
}
