package org.galderen.jeirewired.fabric1211.mixin;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import mezz.jei.library.recipes.collect.RecipeTypeData;

import org.galderen.shared.jeirewired.IdentityMembershipSet;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = RecipeTypeData.class, remap = false)
public abstract class RecipeHiddenMembershipMixin {
    /**
     * The map must be empty, because Collections.newSetFromMap rejects a non-empty one. Set
     * changes write through to it.
     */
    private <T> Set<T> jeirewired$hiddenMembership(Map<T, Boolean> map) {
        return new IdentityMembershipSet<>(Collections.newSetFromMap(map));
    }
}
