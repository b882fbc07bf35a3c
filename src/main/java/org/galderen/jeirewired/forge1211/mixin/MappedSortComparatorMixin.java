/*
 * Both JEI sorting configs build their comparator from mapped values with Comparator.comparing,
 * and this mixin replaces that call's key comparator argument. @Pseudo lets it load when either
 * config class is absent.
 */
package org.galderen.jeirewired.forge1211.mixin;

import java.util.Comparator;

import org.galderen.jeirewired.forge1211.shared.jeirewired.SortRankLookup;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Wraps the sorting configs' key comparators with {@link SortRankLookup#identicalKeys}. */
@Pseudo
@Mixin(
        targets = {
                "mezz.jei.gui.config.ModNameSortingConfig",
        "mezz.jei.gui.config.IngredientTypeSortingConfig"
        },
        remap = false
)
public abstract class MappedSortComparatorMixin {

    // index = 1 selects the comparator argument, not the key extractor, so keys are still mapped
    // the same way.
    @ModifyArg(method = "getComparatorFromMappedValues", at = @At(value = "INVOKE", target = "Ljava/util/Comparator;comparing(Ljava/util/function/Function;Ljava/util/Comparator;)Ljava/util/Comparator;"), index = 1)
    private Comparator<String> jeirewired$reuseIdenticalKeys(Comparator<String> comparator) {
        return SortRankLookup.identicalKeys(comparator);
    }
}
