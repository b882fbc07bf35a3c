/*
 * Reroutes the ElementSearch constructor so that all per-prefix search indexes are built together
 * at its end by SearchIndexBuilder. It also times UID lookups and allElements puts for
 * SearchDiagnostics. During construction, the allPrefixInfos redirect saves the prefix infos and
 * hands the constructor an empty list. The rebuildSearchIndex redirect skips the per-index build
 * and keeps its collection of element infos. At return, the builder runs over the saved prefixes
 * and infos. The i-th searchable it returns is paired with the i-th prefix info and registered in
 * both prefixedSearchables and combinedSearchables, so the builder's output order must follow the
 * prefix list.
 */
package org.galderen.jeirewired.fabric262.mixin;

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

import org.galderen.jeirewired.fabric262.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric262.shared.jeirewired.SearchIndexBuilder;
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
    /**
     * Its order defines which built searchable belongs to which prefix.
     */
    @Unique private List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$prefixInfos;
    @Shadow @Final private ElementPrefixParser elementPrefixParser;
    @Unique private Collection<IListElementInfo<?>> jeirewired$infos;
    @Unique private IIngredientManager jeirewired$manager;
    /**
     * Set when the constructor reached rebuildSearchIndex. It lets the return hook fetch prefix
     * infos when the capture redirect did not store them.
     */
    @Unique private boolean jeirewired$usesPerIndexRebuild;
    /**
     * Accumulates only while diagnostics are enabled, and the total is reported with the build
     * time.
     */
    @Unique private long jeirewired$uidLookupNanos;
    @Shadow @Final private Map<Object, IListElement<?>> allElements;
    @Unique private long jeirewired$uidMapPutNanos;

    // Keeps the prefix infos for the combined build at the end of the constructor.
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementPrefixParser;allPrefixInfos()Ljava/util/Collection;"))
    private Collection<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$capturePrefixInfos(
            ElementPrefixParser parser) {
        // The copy stays usable after the constructor. Returning an empty list gives the
        // constructor no prefix infos of its own.
        jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        return List.of();
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;rebuildSearchIndex(Lmezz/jei/gui/search/ElementSearchIndex;Ljava/util/Collection;)V"))
    private void jeirewired$captureIndexBuild(ElementSearch instance,
            @Coerce Object index, Collection<IListElementInfo<?>> infos) {
        // The original rebuild never runs and its index argument is ignored. If the call happens
        // more than once, the last collection is the one kept.
        jeirewired$usesPerIndexRebuild = true;
        jeirewired$infos = infos;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;getUid(Lmezz/jei/api/ingredients/ITypedIngredient;Lmezz/jei/api/runtime/IIngredientManager;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidLookup(ITypedIngredient ingredient, IIngredientManager ingredientManager) {
        // The manager is captured here for the builder. If the constructor never calls getUid, the
        // builder receives null.
        jeirewired$manager = ingredientManager;
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        IIngredientHelper helper = ingredientManager.getIngredientHelper(ingredient.getType());
        // The UID is resolved through the ingredient type's helper with UidContext.Ingredient.
        Object uid = helper.getUid(ingredient, UidContext.Ingredient);
        if (started != 0L) jeirewired$uidLookupNanos += System.nanoTime() - started;
        return uid;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidMapPut(Map<Object, Object> map, Object uid, Object element) {
        // Every Map.put in the constructor is redirected, but only puts on allElements, checked by
        // reference, are timed. Other maps pass straight through.
        boolean uidMap = (Object) map == (Object) allElements;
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
        // Cleared so the instance keeps no reference to these after construction.
        jeirewired$infos = null;
        jeirewired$manager = null;
        // Covers the case where the rebuild redirect fired but no prefix infos were captured, by
        // reading them from the parser directly.
        if (jeirewired$prefixInfos == null && jeirewired$usesPerIndexRebuild) {
            jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        }
        // Without element infos or prefixes, nothing is built or registered here.
        if (infos == null || jeirewired$prefixInfos == null || jeirewired$prefixInfos.isEmpty()) return;
        long buildStarted = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables =
            SearchIndexBuilder.build(jeirewired$prefixInfos, infos, ingredientManager);
        if (buildStarted != 0L) {
            // Reports the total build time together with the accumulated UID lookup and map-put
            // times.
            SearchDiagnostics.elementSearchBuild(System.nanoTime() - buildStarted,
                    jeirewired$uidLookupNanos, jeirewired$uidMapPutNanos);
        }
        // Pairing relies on index i. A searchables list longer than the prefix list would fail on
        // get(i).
        for (int i = 0; i < searchables.size(); i++) {
            PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = searchables.get(i);
            prefixedSearchables.put(jeirewired$prefixInfos.get(i), searchable);
            combinedSearchables.addSearchable(searchable);
        }
    }
}
