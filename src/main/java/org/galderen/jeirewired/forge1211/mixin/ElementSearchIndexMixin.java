/*
 * Moves the building of ElementSearch's prefixed search indexes out of its constructor and into a
 * single SearchIndexBuilder call in a RETURN hook. Redirects during construction store the prefix
 * infos, the element infos passed to rebuildSearchIndex and the ingredient manager seen in UID
 * lookups in instance fields. The hook then reads those fields, builds one searchable per prefix,
 * and registers each one in prefixedSearchables and combinedSearchables. While SearchDiagnostics
 * is enabled, it also reports the build time along with summed time for UID lookups and
 * allElements puts.
 */
package org.galderen.jeirewired.forge1211.mixin;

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

import org.galderen.jeirewired.forge1211.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.forge1211.shared.jeirewired.SearchIndexBuilder;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Builds the prefixed search indexes together once the constructor has returned.
 */
@Mixin(value = ElementSearch.class, remap = false)
public abstract class ElementSearchIndexMixin {
    @Shadow @Final private Map<PrefixInfo<IListElementInfo<?>, IListElement<?>>, PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> prefixedSearchables;
    @Shadow private CombinedSearchables<IListElement<?>> combinedSearchables;
    @Shadow @Final private Map<Object, IListElement<?>> allElements;
    /**
     * This is a copy of the parser's prefix infos. Entry i pairs with entry i of the list that
     * SearchIndexBuilder returns.
     */
    @Unique private List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$prefixInfos;

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementPrefixParser;allPrefixInfos()Ljava/util/Collection;"))
    private Collection<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$capturePrefixInfos(
            ElementPrefixParser parser
    ) {
        // A copy is kept for the RETURN hook, and the constructor is handed an empty list in place
        // of the parser's prefixes.
        jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        return List.of();
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;getUid(Lmezz/jei/api/ingredients/ITypedIngredient;Lmezz/jei/api/runtime/IIngredientManager;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidLookup(
            ITypedIngredient ingredient,
            IIngredientManager ingredientManager
    ) {
        // The manager is remembered for the RETURN hook, which passes it to SearchIndexBuilder;
        // the last value seen wins.
        jeirewired$manager = ingredientManager;
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        // Stands in for ElementSearch.getUid by asking the helper for the ingredient's type for
        // its UID in the UidContext.Ingredient context.
        IIngredientHelper helper = ingredientManager.getIngredientHelper(ingredient.getType());
        Object uid = helper.getUid(ingredient, UidContext.Ingredient);
        if (started != 0L) {
            jeirewired$uidLookupNanos += System.nanoTime() - started;
        }
        return uid;
    }

    @Shadow @Final private ElementPrefixParser elementPrefixParser;

    @Unique private Collection<IListElementInfo<?>> jeirewired$infos;
    @Unique private IIngredientManager jeirewired$manager;
    /**
     * Set when the constructor reaches rebuildSearchIndex, so the RETURN hook knows to fetch the
     * prefix infos itself if the allPrefixInfos redirect never ran.
     */
    @Unique private boolean jeirewired$usesPerIndexRebuild;
    @Unique private long jeirewired$uidLookupNanos;
    @Unique private long jeirewired$uidMapPutNanos;

    /**
     * Swallows the constructor's rebuildSearchIndex call, so no index is built there and only the
     * element infos are kept. The index parameter is coerced to Object, so the index type never
     * has to be named.
     */
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;rebuildSearchIndex(Lmezz/jei/gui/search/ElementSearchIndex;Ljava/util/Collection;)V"))
    private void jeirewired$captureIndexBuild(
            ElementSearch instance,
            @Coerce Object index,
            Collection<IListElementInfo<?>> infos
    ) {
        jeirewired$usesPerIndexRebuild = true;
        jeirewired$infos = infos;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidMapPut(Map<Object, Object> map, Object uid, Object element) {
        // Every Map.put in the constructor passes through here, but only puts into allElements are
        // timed. The Object cast lets the two differently typed maps be compared by identity.
        boolean uidMap = (Object) map == allElements;
        long started = SearchDiagnostics.enabled() && uidMap ? System.nanoTime() : 0L;
        Object previous = map.put(uid, element);
        if (started != 0L) {
            jeirewired$uidMapPutNanos += System.nanoTime() - started;
        }
        return previous;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$buildSearchIndexes(CallbackInfo callback) {
        ElementPrefixParser parser = elementPrefixParser;
        Collection<IListElementInfo<?>> infos = jeirewired$infos;
        IIngredientManager ingredientManager = jeirewired$manager;
        // These fields are cleared before any early return, so the instance keeps no reference to
        // the infos or the manager after construction.
        jeirewired$infos = null;
        jeirewired$manager = null;
        if (jeirewired$prefixInfos == null && jeirewired$usesPerIndexRebuild) {
            jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        }
        if (infos == null || jeirewired$prefixInfos == null || jeirewired$prefixInfos.isEmpty()) {
            return;
        }

        long buildStarted = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables =
                SearchIndexBuilder.build(jeirewired$prefixInfos, infos, ingredientManager);
        if (buildStarted != 0L) {
            SearchDiagnostics.elementSearchBuild(
                    System.nanoTime() - buildStarted,
                    jeirewired$uidLookupNanos,
                    jeirewired$uidMapPutNanos);
        }
        // The loop relies on build returning one searchable per prefix info, in the same order.
        // Searchable i is stored under prefix info i.
        for (int i = 0; i < searchables.size(); i++) {
            PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = searchables.get(i);
            prefixedSearchables.put(jeirewired$prefixInfos.get(i), searchable);
            combinedSearchables.addSearchable(searchable);
        }
    }
}
