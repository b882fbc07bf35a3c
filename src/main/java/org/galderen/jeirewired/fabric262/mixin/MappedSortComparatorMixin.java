/*
 * Wraps the comparator that JEI's mod-name and ingredient-type sorting configs chain in their
 * default sort order with SortRankLookup.identicalKeys; the pseudo target lets either config class
 * be absent.
 */
package org.galderen.jeirewired.fabric262.mixin;

import java.util.Comparator;

import org.galderen.jeirewired.fabric262.shared.jeirewired.SortRankLookup;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Wraps JEI sort comparators with
 * {@link org.galderen.jeirewired.fabric262.shared.jeirewired.SortRankLookup#identicalKeys}.
 */
@Pseudo
@Mixin(targets = {
		"mezz.jei.gui.config.ModNameSortingConfig",
		"mezz.jei.gui.config.IngredientTypeSortingConfig"
}, remap = false)
public abstract class MappedSortComparatorMixin {
	// Only the argument of thenComparing is replaced; the comparator it is chained onto is left
	// unchanged.
	@ModifyArg(method = "getDefaultSortOrder", at = @At(value = "INVOKE", target = "Ljava/util/Comparator;thenComparing(Ljava/util/Comparator;)Ljava/util/Comparator;"))
	private Comparator<String> jeirewired$reuseIdenticalKeys(
			Comparator<String> comparator
	) {
		return SortRankLookup.identicalKeys(comparator);
	}
}
