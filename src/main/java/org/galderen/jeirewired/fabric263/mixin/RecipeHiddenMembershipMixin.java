/*
 * Wraps the set that RecipeTypeData's constructor builds with Collections.newSetFromMap in an
 * IdentityMembershipSet, keeping the constructor's own backing map underneath.
 */
package org.galderen.jeirewired.fabric263.mixin;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import mezz.jei.library.recipes.collect.RecipeTypeData;

import org.galderen.shared.jeirewired.IdentityMembershipSet;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = RecipeTypeData.class, remap = false)
public abstract class RecipeHiddenMembershipMixin {
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private <T> Set<T> jeirewired$hiddenMembership(Map<T, Boolean> map) {
        // The map must be empty here, as newSetFromMap requires, and the wrapper sits over the set
        // it returns.
        return new IdentityMembershipSet<>(Collections.newSetFromMap(map));
    }
}
