/*
 * Takes over how JEI's ElementSearch builds its per-prefix search indexes. During the constructor,
 * the prefix infos are copied from the parser, the rebuildSearchIndex call is swallowed and its
 * element infos are kept, and UID lookup and allElements puts are timed when SearchDiagnostics is
 * on. When the constructor returns, SearchIndexBuilder builds searchables for all captured
 * prefixes. Each searchable is then registered in prefixedSearchables and combinedSearchables.
 */
package org.galderen.jeirewired.fabric12111.mixin;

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

import org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchIndexBuilder;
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
     * The final loop pairs this list with the built searchables by position, so both must keep the
     * same order.
     */
    @Unique
    private List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$prefixInfos;

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementPrefixParser;allPrefixInfos()Ljava/util/Collection;"))
    private Collection<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$capturePrefixInfos(
            ElementPrefixParser parser
    ) {
        // The constructor itself receives an empty collection in place of the prefixes, while this
        // copy is kept for the build at return.
        this.jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        return List.of();
    }

    @Unique
    private long jeirewired$uidLookupNanos;

    @Unique
    private long jeirewired$uidMapPutNanos;

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;getUid(Lmezz/jei/api/ingredients/ITypedIngredient;Lmezz/jei/api/runtime/IIngredientManager;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidLookup(ITypedIngredient ingredient, IIngredientManager ingredientManager) {
        // Keeps the ingredient manager for the build at constructor return. The UID comes from the
        // type's helper with UidContext.Ingredient.
        this.jeirewired$manager = ingredientManager;
        // A zero start marks that diagnostics are off, which skips the second clock read.
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        IIngredientHelper helper = ingredientManager.getIngredientHelper(ingredient.getType());
        Object uid = helper.getUid(ingredient, UidContext.Ingredient);
        if (started != 0L) {
            jeirewired$uidLookupNanos += System.nanoTime() - started;
        }
        return uid;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidMapPut(Map<Object, Object> map, Object uid, Object element) {
        // Every Map.put in the constructor is redirected, but only puts into allElements, matched
        // by reference, are timed.
        boolean uidMap = (Object) map == this.allElements;
        long started = SearchDiagnostics.enabled() && uidMap ? System.nanoTime() : 0L;
        Object previous = map.put(uid, element);
        if (started != 0L) {
            jeirewired$uidMapPutNanos += System.nanoTime() - started;
        }
        return previous;
    }

    @SuppressWarnings("rawtypes")
    @Unique
    private Collection<IListElementInfo<?>> jeirewired$infos;

    @SuppressWarnings("rawtypes")
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;rebuildSearchIndex(Lmezz/jei/gui/search/ElementSearchIndex;Ljava/util/Collection;)V"))
    private void jeirewired$captureIndexBuild(ElementSearch instance, @Coerce Object index, Collection<IListElementInfo<?>> infos) {
        this.jeirewired$usesPerIndexRebuild = true;
        this.jeirewired$infos = infos;
    }

    @Unique
    private IIngredientManager jeirewired$manager;

    @Unique
    private boolean jeirewired$usesPerIndexRebuild;

    @Shadow
    @Final
    private mezz.jei.gui.search.ElementPrefixParser elementPrefixParser;

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$buildSearchIndexes(CallbackInfo callback) {
        ElementPrefixParser parser = this.elementPrefixParser;
        Collection<IListElementInfo<?>> infos = this.jeirewired$infos;
        IIngredientManager ingredientManager = this.jeirewired$manager;
        // Clears the one-shot fields so the finished instance does not keep the collection or the
        // manager.
        this.jeirewired$infos = null;
        this.jeirewired$manager = null;
        // Falls back to reading the parser here when the allPrefixInfos redirect did not fire, but
        // only if the rebuild call was captured.
        if (this.jeirewired$prefixInfos == null && this.jeirewired$usesPerIndexRebuild) {
            this.jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        }
        // With no captured infos or no prefixes, nothing is built and the indexes stay as the
        // constructor left them.
        if (infos == null || this.jeirewired$prefixInfos == null || this.jeirewired$prefixInfos.isEmpty()) {
            return;
        }
        // Only the build is timed here. The two UID totals were accumulated during the constructor
        // and are reported alongside it.
        long buildStarted = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables =
                SearchIndexBuilder.build(this.jeirewired$prefixInfos, infos, ingredientManager);
        if (buildStarted != 0L) {
            SearchDiagnostics.elementSearchBuild(
                    System.nanoTime() - buildStarted,
                    this.jeirewired$uidLookupNanos,
                    this.jeirewired$uidMapPutNanos);
        }
        // Each searchable goes under the prefix at the same position, both in the per-prefix map
        // and in the combined search.
        for (int i = 0; i < searchables.size(); i++) {
            PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = searchables.get(i);
            this.prefixedSearchables.put(this.jeirewired$prefixInfos.get(i), searchable);
            this.combinedSearchables.addSearchable(searchable);
        }
    }
}
