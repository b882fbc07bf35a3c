package org.galderen.jeirewired.mixin;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import mezz.jei.library.recipes.collect.RecipeTypeData;

import org.galderen.shared.jeirewired.IdentityMembershipSet;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = RecipeTypeData.class, remap = false)
public abstract class RecipeHiddenMembershipMixin {
    private <T> Set<T> jeirewired$hiddenMembership(Map<T, Boolean> map) {
        // newSetFromMap needs an empty map and stores members in it. The set and the map stay in
        // step.
        return new IdentityMembershipSet<>(Collections.newSetFromMap(map));
    }
}
