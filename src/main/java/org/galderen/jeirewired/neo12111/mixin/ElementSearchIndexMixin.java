/*
 * Moves building of JEI's per-prefix search indexes from inside the ElementSearch constructor to a
 * single batch at its return. Redirects hand the constructor an empty prefix list while keeping
 * the real one, replace rebuildSearchIndex with a capture of the element infos, and remember the
 * ingredient manager from the uid lookup they also time. At return, SearchIndexBuilder.build makes
 * the searchables, and each is registered in prefixedSearchables and combinedSearchables. Timings
 * go to SearchDiagnostics only when it is enabled.
 */
package org.galderen.jeirewired.neo12111.mixin;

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

import org.galderen.jeirewired.neo12111.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo12111.shared.jeirewired.SearchIndexBuilder;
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
    /**
     * Kept in a list so built searchables can be paired with their prefix by position.
     */
    @Unique private List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$prefixInfos;

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementPrefixParser;allPrefixInfos()Ljava/util/Collection;"))
    private Collection<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$capturePrefixInfos(ElementPrefixParser parser) {
        jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        // The constructor gets an empty collection here, and the real prefix infos wait for the
        // batch build at return.
        return List.of();
    }

    @Shadow @Final private ElementPrefixParser elementPrefixParser;
    @Unique private Collection<IListElementInfo<?>> jeirewired$infos;
    @Unique private IIngredientManager jeirewired$manager;

    /**
     * Marks that the constructor went through rebuildSearchIndex. At return it triggers fetching
     * prefix infos if the allPrefixInfos redirect never captured them.
     */
    @Unique private boolean jeirewired$usesPerIndexRebuild;

    /**
     * Accumulated nanoseconds spent in uid lookups and in uid map puts, reported with the build
     * time.
     */
    @Unique private long jeirewired$uidLookupNanos;

    @Unique private long jeirewired$uidMapPutNanos;

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;rebuildSearchIndex(Lmezz/jei/gui/search/ElementSearchIndex;Ljava/util/Collection;)V"))
    private void jeirewired$captureIndexBuild(ElementSearch instance, @Coerce Object index, Collection<IListElementInfo<?>> infos) {
        // Replaces the rebuild call, so nothing is indexed here and only the element infos are
        // stored. Coerce lets the index argument arrive as Object.
        jeirewired$usesPerIndexRebuild = true;
        jeirewired$infos = infos;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;getUid(Lmezz/jei/api/ingredients/ITypedIngredient;Lmezz/jei/api/runtime/IIngredientManager;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidLookup(ITypedIngredient ingredient, IIngredientManager ingredientManager) {
        jeirewired$manager = ingredientManager;
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        IIngredientHelper helper = ingredientManager.getIngredientHelper(ingredient.getType());
        // Calls the ingredient helper's getUid with UidContext.Ingredient directly in place of
        // ElementSearch.getUid, so the call can be timed.
        Object uid = helper.getUid(ingredient, UidContext.Ingredient);
        if (started != 0L) jeirewired$uidLookupNanos += System.nanoTime() - started;
        return uid;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidMapPut(Map<Object, Object> map, Object uid, Object element) {
        // This redirect covers every Map.put in the constructor. Only puts into allElements, found
        // by identity, are timed.
        boolean uidMap = (Object) map == allElements;
        long started = SearchDiagnostics.enabled() && uidMap ? System.nanoTime() : 0L;
        Object previous = map.put(uid, element);
        if (started != 0L) jeirewired$uidMapPutNanos += System.nanoTime() - started;
        return previous;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$buildSearchIndexes(CallbackInfo callback) {
        ElementPrefixParser parser = elementPrefixParser;
        Collection<IListElementInfo<?>> infos = jeirewired$infos;
        IIngredientManager ingredientManager = jeirewired$manager;
        // The hand-off fields are cleared so the instance keeps no references to them after
        // construction.
        jeirewired$infos = null;
        jeirewired$manager = null;

        if (jeirewired$prefixInfos == null && jeirewired$usesPerIndexRebuild) {
            jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        }

        // Without captured infos or with no prefixes, nothing is built and the search has no
        // prefixed indexes from this path.
        if (infos == null || jeirewired$prefixInfos == null || jeirewired$prefixInfos.isEmpty()) return;

        long buildStarted = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables = SearchIndexBuilder.build(jeirewired$prefixInfos, infos, ingredientManager);
        if (buildStarted != 0L) {
            SearchDiagnostics.elementSearchBuild(System.nanoTime() - buildStarted, jeirewired$uidLookupNanos, jeirewired$uidMapPutNanos);
        }
        // Pairs by index: the i-th searchable is registered under the i-th prefix info, so build
        // must return them in that order.
        for (int i = 0; i < searchables.size(); i++) {
            PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = searchables.get(i);
            prefixedSearchables.put(jeirewired$prefixInfos.get(i), searchable);
            combinedSearchables.addSearchable(searchable);
        }
    }
}
