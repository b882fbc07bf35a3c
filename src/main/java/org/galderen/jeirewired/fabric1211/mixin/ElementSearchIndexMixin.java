/*
 * Moves ElementSearch's per-prefix index building out of its constructor into one combined build
 * at constructor return. During construction, the prefix list is captured while an empty one is
 * handed back, rebuildSearchIndex calls are swallowed with only their element infos kept, and uid
 * lookups and allElements puts are timed. At return, SearchIndexBuilder builds one searchable per
 * captured prefix. Each searchable is then registered in prefixedSearchables and
 * combinedSearchables, paired with its prefix by position.
 */
package org.galderen.jeirewired.fabric1211.mixin;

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

import org.galderen.jeirewired.fabric1211.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.SearchIndexBuilder;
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
 * Builds the prefixed search indexes for all prefixes in one pass once the
 * constructor has captured the element infos, and times uid work when
 * diagnostics are enabled.
 */
@Mixin(value = ElementSearch.class, remap = false)
public abstract class ElementSearchIndexMixin {
    @Shadow @Final private Map<PrefixInfo<IListElementInfo<?>, IListElement<?>>, PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> prefixedSearchables;
    @Shadow private CombinedSearchables<IListElement<?>> combinedSearchables;
    @Shadow @Final private Map<Object, IListElement<?>> allElements;
    /**
     * Filled by the first redirect or, failing that, at return; the registration loop pairs its
     * i-th entry with the i-th searchable built.
     */
    @Unique private List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$prefixInfos;
    @Shadow @Final private ElementPrefixParser elementPrefixParser;
    @Unique private Collection<IListElementInfo<?>> jeirewired$infos;
    @Unique private IIngredientManager jeirewired$manager;
    /**
     * True once the constructor reached rebuildSearchIndex, meaning element infos exist even if
     * allPrefixInfos was never redirected.
     */
    @Unique private boolean jeirewired$usesPerIndexRebuild;
    /**
     * Both timers accumulate only while diagnostics are enabled and are never reset on this
     * object.
     */
    @Unique private long jeirewired$uidLookupNanos;
    @Unique private long jeirewired$uidMapPutNanos;

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementPrefixParser;allPrefixInfos()Ljava/util/Collection;"))
    private Collection<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$capturePrefixInfos(ElementPrefixParser parser) {
        this.jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        // The constructor gets an empty collection, so nothing it does with prefixes has any
        // entries; the real list waits for the build at return.
        return List.of();
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;rebuildSearchIndex(Lmezz/jei/gui/search/ElementSearchIndex;Ljava/util/Collection;)V"))
    private void jeirewired$captureIndexBuild(ElementSearch instance, @Coerce Object prefixInfo,
            Collection<IListElementInfo<?>> infos) {
        // The call is dropped, not forwarded; a later call would replace the kept infos.
        this.jeirewired$usesPerIndexRebuild = true;
        this.jeirewired$infos = infos;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;getUid(Lmezz/jei/api/ingredients/ITypedIngredient;Lmezz/jei/api/runtime/IIngredientManager;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidLookup(ITypedIngredient ingredient, IIngredientManager ingredientManager) {
        // Kept for the build at return; each call overwrites it, so the last manager seen is used.
        this.jeirewired$manager = ingredientManager;
        // A start value of 0 means timing is off for this call.
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        // Resolves the uid through the ingredient type's helper with UidContext.Ingredient,
        // without calling ElementSearch.getUid.
        IIngredientHelper helper = ingredientManager.getIngredientHelper(ingredient.getType());
        Object uid = helper.getUid(ingredient, UidContext.Ingredient);
        if (started != 0L) this.jeirewired$uidLookupNanos += System.nanoTime() - started;
        return uid;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidMapPut(Map<Object, Object> map, Object key, Object value) {
        // This redirect sees every Map.put in the constructor; only puts into allElements, matched
        // by reference, are timed.
        boolean bulkAddPath = map == (Object) this.allElements;
        long started = SearchDiagnostics.enabled() && bulkAddPath ? System.nanoTime() : 0L;
        Object previous = map.put(key, value);
        if (started != 0L) this.jeirewired$uidMapPutNanos += System.nanoTime() - started;
        return previous;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$buildSearchIndexes(CallbackInfo callback) {
        ElementPrefixParser parser = this.elementPrefixParser;
        Collection<IListElementInfo<?>> infos = this.jeirewired$infos;
        IIngredientManager ingredientManager = this.jeirewired$manager;
        // Cleared so the search does not keep the infos or manager after construction.
        this.jeirewired$infos = null;
        this.jeirewired$manager = null;
        // Covers a constructor that reached rebuildSearchIndex without the allPrefixInfos redirect
        // firing; the prefix list is read from the parser now.
        if (this.jeirewired$prefixInfos == null && this.jeirewired$usesPerIndexRebuild) {
            this.jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        }
        // With no captured infos or no prefixes, nothing is built or registered here.
        if (infos == null || this.jeirewired$prefixInfos == null || this.jeirewired$prefixInfos.isEmpty()) {
            return;
        }

        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables =
                SearchIndexBuilder.build(this.jeirewired$prefixInfos, infos, ingredientManager);
        if (started != 0L) {
            // Reports the whole build time along with the accumulated uid lookup and allElements
            // put times.
            SearchDiagnostics.elementSearchBuild(System.nanoTime() - started,
                    this.jeirewired$uidLookupNanos, this.jeirewired$uidMapPutNanos);
        }
        // Example: prefixes [A, B] and built searchables [sA, sB] give A to sA and B to sB, and
        // both join the combined searchables.
        for (int i = 0; i < searchables.size(); i++) {
            PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = searchables.get(i);
            this.prefixedSearchables.put(this.jeirewired$prefixInfos.get(i), searchable);
            this.combinedSearchables.addSearchable(searchable);
        }
    }
}
