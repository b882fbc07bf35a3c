/*
 * In the default sort order of JEI's mod-name and ingredient-type sorting configs, the comparator
 * passed to thenComparing is first wrapped by SortRankLookup.identicalKeys. @Pseudo lets the mixin
 * apply when only one of those classes is present.
 */
package org.galderen.jeirewired.fabric263.mixin;

import org.galderen.jeirewired.fabric263.shared.jeirewired.SortRankLookup;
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
    // ModifyArg replaces only the argument; the thenComparing call itself is unchanged.
    @ModifyArg(method = "getDefaultSortOrder", at = @At(value = "INVOKE", target = "Ljava/util/Comparator;thenComparing(Ljava/util/Comparator;)Ljava/util/Comparator;"))
    private java.util.Comparator<String> jeirewired$reuseIdenticalKeys(
            final java.util.Comparator<String> comparator
    ) {
        return SortRankLookup.identicalKeys(comparator);
    }
}
