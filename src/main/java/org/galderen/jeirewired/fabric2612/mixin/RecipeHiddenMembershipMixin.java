/*
 * Wraps the set that RecipeTypeData's constructor builds with Collections.newSetFromMap in an
 * IdentityMembershipSet. The constructor's own backing map is still used, so the inner set writes
 * into the same map JEI created.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import mezz.jei.library.recipes.collect.RecipeTypeData;

import org.galderen.shared.jeirewired.IdentityMembershipSet;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * lets hidden recipe sets compare recipes by reference
 */
@Mixin(value = RecipeTypeData.class, remap = false)
public abstract class RecipeHiddenMembershipMixin {

    /**
     * With no ordinal given, every newSetFromMap call in the constructor is redirected, not just
     * the first one.
     */
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private <T> Set<T> jeirewired$hiddenMembership(Map<T, Boolean> hiddenIdentity) {
        return new IdentityMembershipSet<>(Collections.newSetFromMap(hiddenIdentity));
    }

}
