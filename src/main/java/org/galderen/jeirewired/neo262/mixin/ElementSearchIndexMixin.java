/*
 * Replaces ElementSearch's per-prefix index building during construction with one batched build,
 * and times UID work when search diagnostics are on. Redirects inside the constructor capture the
 * prefix infos, the element infos passed to rebuildSearchIndex and the ingredient manager, and
 * suppress the original building. The RETURN injection then builds every prefixed searchable
 * through SearchIndexBuilder and registers each one in the prefix map and the combined
 * searchables. The unique fields only carry state from these redirects to that final step.
 */
package org.galderen.jeirewired.neo262.mixin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.search.CombinedSearchables;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.search.PrefixedSearchable;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;

import org.galderen.jeirewired.neo262.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo262.shared.jeirewired.SearchIndexBuilder;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ElementSearch.class, remap = false)
public abstract class ElementSearchIndexMixin {
    @Shadow @Final private Map<PrefixInfo<IListElementInfo<?>, IListElement<?>>, PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> prefixedSearchables;
    @Shadow private CombinedSearchables<IListElement<?>> combinedSearchables;
    @Shadow @Final private Map<Object, IListElement<?>> allElements;
    @Shadow @Final private ElementPrefixParser elementPrefixParser;

    @Unique private List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$prefixInfos;
    @Unique private Collection<IListElementInfo<?>> jeirewired$infos;
    @Unique private IIngredientManager jeirewired$manager;
    /**
     * Set when the constructor calls rebuildSearchIndex. It tells the final step that a build is
     * expected even if allPrefixInfos was never redirected.
     */
    @Unique private boolean jeirewired$usesPerIndexRebuild;
    /**
     * Nanosecond totals summed over the whole constructor and reported once, together with the
     * build time.
     */
    @Unique private long jeirewired$uidLookupNanos;
    @Unique private long jeirewired$uidMapPutNanos;

    // Keeps the prefix infos for the batched build and hands back an empty collection,
    // so the original per-prefix loop builds nothing.
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementPrefixParser;allPrefixInfos()Ljava/util/Collection;"))
    private Collection<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$capturePrefixInfos(ElementPrefixParser parser) {
        this.jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        return List.of();
    }

    /**
     * Skips the per-index rebuild and only records the infos it would have indexed.
     */
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;rebuildSearchIndex(Lmezz/jei/gui/search/ElementSearchIndex;Ljava/util/Collection;)V"))
    private void jeirewired$captureIndexBuild(ElementSearch instance, @Coerce Object index, Collection<IListElementInfo<?>> infos) {
        this.jeirewired$usesPerIndexRebuild = true; this.jeirewired$infos = infos;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;getUid(Lmezz/jei/api/ingredients/ITypedIngredient;Lmezz/jei/api/runtime/IIngredientManager;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidLookup(ITypedIngredient ingredient, IIngredientManager ingredientManager) {
        // A zero in started means timing is off. The manager is captured here because the final
        // build needs it.
        this.jeirewired$manager = ingredientManager; long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        // Resolves the UID through the ingredient type's helper, using UidContext.Ingredient.
        IIngredientHelper helper = ingredientManager.getIngredientHelper(ingredient.getType()); Object uid = helper.getUid(ingredient, UidContext.Ingredient);
        if (started != 0L) this.jeirewired$uidLookupNanos += System.nanoTime() - started; return uid;
    }

    /**
     * Redirects every Map.put in the constructor, but times only the puts into allElements.
     */
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidMapPut(Map<Object, Object> map, Object uid, Object element) {
        // The cast to Object lets the identity comparison compile across the different generic map
        // types.
        boolean uidMap = (Object) map == this.allElements;
        long started = SearchDiagnostics.enabled() && uidMap ? System.nanoTime() : 0L; Object previous = map.put(uid, element);
        if (started != 0L) this.jeirewired$uidMapPutNanos += System.nanoTime() - started; return previous;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$buildSearchIndexes(CallbackInfo callback) {
        ElementPrefixParser parser = this.elementPrefixParser;
        Collection<IListElementInfo<?>> infos = this.jeirewired$infos;
        IIngredientManager ingredientManager = this.jeirewired$manager;
        // Cleared so the instance doesn't keep the info collection and the manager after
        // construction.
        this.jeirewired$infos = null;
        this.jeirewired$manager = null;
        // If allPrefixInfos wasn't redirected, the prefixes are fetched now, but only when a
        // rebuild was captured; otherwise the constructor's own indexing stands.
        if (this.jeirewired$prefixInfos == null) {
            if (!this.jeirewired$usesPerIndexRebuild) return;
            this.jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        }
        // With no captured infos or no prefixes, there is nothing to build.
        if (infos == null || this.jeirewired$prefixInfos.isEmpty()) return;
        long buildStarted = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables = SearchIndexBuilder.build(this.jeirewired$prefixInfos, infos, ingredientManager);
        if (buildStarted != 0L) SearchDiagnostics.elementSearchBuild(System.nanoTime() - buildStarted, this.jeirewired$uidLookupNanos, this.jeirewired$uidMapPutNanos);
        // Result i is paired with prefix info i, so build must return searchables in the order of
        // the prefix infos it was given.
        for (int i = 0; i < searchables.size(); i++) {
            PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = searchables.get(i);
            this.prefixedSearchables.put(this.jeirewired$prefixInfos.get(i), searchable); this.combinedSearchables.addSearchable(searchable);
        }
    }
}
