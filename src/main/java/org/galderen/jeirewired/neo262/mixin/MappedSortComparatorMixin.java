/*
 * Wraps the comparator passed to thenComparing inside getDefaultSortOrder of JEI's mod-name and
 * ingredient-type sorting configs with SortRankLookup.identicalKeys. @Pseudo keeps the mixin from
 * failing when those classes are absent.
 */
package org.galderen.jeirewired.neo262.mixin;

import java.util.Comparator;

import org.galderen.jeirewired.neo262.shared.jeirewired.SortRankLookup;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(targets = {
 "mezz.jei.gui.config.ModNameSortingConfig",
 "mezz.jei.gui.config.IngredientTypeSortingConfig"
}, remap = false)
public abstract class MappedSortComparatorMixin {

 // Only the argument changes, so the call to thenComparing and the comparator it is chained onto
 // stay the same.
 @ModifyArg(method = "getDefaultSortOrder", at = @At(value = "INVOKE", target = "Ljava/util/Comparator;thenComparing(Ljava/util/Comparator;)Ljava/util/Comparator;"))
 private Comparator<String> jeirewired$reuseIdenticalKeys(final Comparator<String> original) {
  return SortRankLookup.identicalKeys(original);
 }
}
