/*
 * Wraps the set that RecipeTypeData's constructor builds with Collections.newSetFromMap in an
 * IdentityMembershipSet.
 */
package org.galderen.jeirewired.neo1211.mixin;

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
    private <T> Set<T> jeirewired$hiddenMembership(Map<T, Boolean> recipes) {
        return new IdentityMembershipSet<>(Collections.<T>newSetFromMap(recipes));
    }
}
