/*
 * Wraps each set built by Collections.newSetFromMap in RecipeTypeData's constructor in an
 * IdentityMembershipSet, keeping the backing map the constructor chose.
 */
package org.galderen.jeirewired.fabric1211.mixin;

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
    /**
     * With no ordinal given, the redirect applies to every newSetFromMap call in the constructor.
     */
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Collections;newSetFromMap(Ljava/util/Map;)Ljava/util/Set;"))
    private <T> Set<T> jeirewired$hiddenMembership(Map<T, Boolean> map) {
        return new IdentityMembershipSet<>(Collections.newSetFromMap(map));
    }
}
