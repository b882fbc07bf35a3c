/*
 * Moves the building of ElementSearch's prefixed search indexes out of its constructor and into
 * one SearchIndexBuilder.build call at the constructor's return. Redirects capture the prefix
 * list, the element infos and the ingredient manager while giving the constructor nothing to
 * index. When SearchDiagnostics is on, they also time each uid lookup and each put into
 * allElements. The return hook then builds every index at once and registers each with
 * prefixedSearchables and combinedSearchables, in prefix order. It reads the captured fields, so
 * all the redirects must fire first during construction.
 */
package org.galderen.jeirewired.fabric263.mixin;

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

import org.galderen.jeirewired.fabric263.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric263.shared.jeirewired.SearchIndexBuilder;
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
    @Shadow
    @Final
    private Map<PrefixInfo<IListElementInfo<?>, IListElement<?>>, PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> prefixedSearchables;

    @Shadow
    private CombinedSearchables<IListElement<?>> combinedSearchables;

    @Shadow
    @Final
    private Map<Object, IListElement<?>> allElements;

    /**
     * Prefix list captured during construction; it stays set after the constructor and pairs by
     * position with the built indexes.
     */
    @Unique
    private List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$prefixInfos;

    // Hands the constructor an empty prefix list so the indexes are built once after construction
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementPrefixParser;allPrefixInfos()Ljava/util/Collection;"))
    private Collection<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$capturePrefixInfos(
            ElementPrefixParser parser
    ) {
        jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        return List.of();
    }

    @Shadow
    @Final
    private ElementPrefixParser elementPrefixParser;

    /**
     * Element infos the constructor would have indexed; cleared in the return hook once read.
     */
    @Unique
    private Collection<IListElementInfo<?>> jeirewired$infos;

    @Unique
    private IIngredientManager jeirewired$manager;

    @Unique
    private boolean jeirewired$usesPerIndexRebuild;

    /**
     * Accumulated nanoseconds, added to only while diagnostics are on and reported together with
     * the build time.
     */
    @Unique
    private long jeirewired$uidLookupNanos;

    @Unique
    private long jeirewired$uidMapPutNanos;

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;rebuildSearchIndex(Lmezz/jei/gui/search/ElementSearchIndex;Ljava/util/Collection;)V"))
    private void jeirewired$captureIndexBuild(
            ElementSearch instance,
            @Coerce Object prefixInfo,
            Collection<IListElementInfo<?>> infos
    ) {
        // Skips the per-prefix rebuild and keeps only the infos for the single build at return.
        jeirewired$usesPerIndexRebuild = true;
        jeirewired$infos = infos;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;getUid(Lmezz/jei/api/ingredients/ITypedIngredient;Lmezz/jei/api/runtime/IIngredientManager;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidLookup(
            ITypedIngredient<?> typedIngredient,
            IIngredientManager ingredientManager
    ) {
        jeirewired$manager = ingredientManager;
        // A start of 0 marks timing as off, so nanoTime is called only with diagnostics enabled.
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;

        // The raw helper type lets the wildcard ingredient pass to getUid without a capture cast.
        IIngredientHelper helper = ingredientManager.getIngredientHelper(typedIngredient.getType());
        Object uid = helper.getUid(typedIngredient, UidContext.Ingredient);

        if (started != 0L) {
            jeirewired$uidLookupNanos += System.nanoTime() - started;
        }
        return uid;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidMapPut(
            Map<Object, Object> map,
            Object uid,
            Object element
    ) {
        // The cast allows a reference comparison across the differing generic types; every put in
        // the constructor passes here, but only puts into allElements are timed.
        boolean uidMap = (Object) map == allElements;
        long started = SearchDiagnostics.enabled() && uidMap
                ? System.nanoTime()
                : 0L;

        // The put itself always runs and its previous value is returned, so the constructor sees
        // normal map behaviour.
        Object previous = map.put(uid, element);
        if (started != 0L) {
            jeirewired$uidMapPutNanos += System.nanoTime() - started;
        }
        return previous;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$buildSearchIndexes(CallbackInfo callback) {
        Collection<IListElementInfo<?>> infos = jeirewired$infos;
        // Clearing these fields drops the references the instance would otherwise hold after
        // construction.
        jeirewired$infos = null;
        IIngredientManager manager = jeirewired$manager;
        jeirewired$manager = null;
        // If the prefix redirect did not fire but the rebuild one did, the prefixes come straight
        // from the parser.
        if (jeirewired$prefixInfos == null && jeirewired$usesPerIndexRebuild) {
            jeirewired$prefixInfos = new ArrayList<>(elementPrefixParser.allPrefixInfos());
        }
        // Nothing is built when no infos were captured or there are no prefixes; the maps then
        // stay as the constructor left them.
        if (infos == null || jeirewired$prefixInfos == null || jeirewired$prefixInfos.isEmpty()) {
            return;
        }
        long buildStarted = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables =
                SearchIndexBuilder.build(jeirewired$prefixInfos, infos, manager);
        if (buildStarted != 0L) {
            SearchDiagnostics.elementSearchBuild(
                    System.nanoTime() - buildStarted,
                    jeirewired$uidLookupNanos,
                    jeirewired$uidMapPutNanos
            );
        }
        // Result i is registered under prefix i, so build must return one searchable per prefix in
        // the same order.
        for (int i = 0; i < searchables.size(); i++) {
            PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = searchables.get(i);
            prefixedSearchables.put(
                    jeirewired$prefixInfos.get(i),
                    searchable
            );
            combinedSearchables.addSearchable(searchable);
        }
    }
}
