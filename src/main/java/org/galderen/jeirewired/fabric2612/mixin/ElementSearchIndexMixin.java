/*
 * Changes how JEI's ElementSearch constructor builds its per-prefix search indexes. During
 * construction, redirects copy all prefix infos while handing the constructor an empty collection,
 * and they record the element infos instead of running rebuildSearchIndex. They also time uid
 * lookups and puts into the uid map when SearchDiagnostics is enabled. At the end of the
 * constructor, the captured infos and prefixes go to SearchIndexBuilder.build, and its searchables
 * are registered in both the prefix map and the combined searchables. State passes between these
 * hooks only through the @Unique fields, so the RETURN hook relies on the redirects having run
 * first.
 */
package org.galderen.jeirewired.fabric2612.mixin;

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

import org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchIndexBuilder;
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

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementPrefixParser;allPrefixInfos()Ljava/util/Collection;"))
    private Collection<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$capturePrefixInfos(ElementPrefixParser parser) {
        // The copy is kept for the RETURN hook; because the constructor gets an empty list, it
        // works through no prefixes itself.
        this.jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        return List.of();
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;rebuildSearchIndex(Lmezz/jei/gui/search/ElementSearchIndex;Ljava/util/Collection;)V"))
    private void jeirewired$captureIndexBuild(ElementSearch instance, @Coerce Object index,
                                              Collection<IListElementInfo<?>> infos) {
        // Skips the constructor's own index build and keeps the infos, so a single
        // SearchIndexBuilder.build call can cover every prefix afterwards.
        this.jeirewired$usesPerIndexRebuild = true;
        this.jeirewired$infos = infos;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;getUid(Lmezz/jei/api/ingredients/ITypedIngredient;Lmezz/jei/api/runtime/IIngredientManager;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidLookup(ITypedIngredient ingredient,
                                            IIngredientManager ingredientManager) {
        // The manager is kept for the deferred build. The uid comes from the ingredient type's
        // helper with UidContext.Ingredient.
        this.jeirewired$manager = ingredientManager;
        // Zero marks timing as off, so nanoTime is read only when diagnostics are enabled; the
        // time adds up across all uid lookups in one construction.
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        IIngredientHelper helper = ingredientManager.getIngredientHelper(ingredient.getType());
        Object uid = helper.getUid(ingredient, UidContext.Ingredient);
        if (started != 0L) {
            this.jeirewired$uidLookupNanos += System.nanoTime() - started;
        }
        return uid;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidMapPut(Map<Object, Object> map, Object uid, Object element) {
        // Every Map.put in the constructor passes through here, but only puts into allElements,
        // found by identity, are timed. The Object cast lets the two differently typed references
        // be compared.
        boolean uidMap = (Object) map == this.allElements;
        long started = SearchDiagnostics.enabled() && uidMap ? System.nanoTime() : 0L;
        Object previous = map.put(uid, element);
        if (started != 0L) {
            this.jeirewired$uidMapPutNanos += System.nanoTime() - started;
        }
        return previous;
    }

    @Unique
    private List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$prefixInfos;

    @Shadow
    @Final
    private ElementPrefixParser elementPrefixParser;

    @Unique
    private Collection<IListElementInfo<?>> jeirewired$infos;

    @Unique
    private IIngredientManager jeirewired$manager;

    @Unique
    private boolean jeirewired$usesPerIndexRebuild;

    @Unique
    private long jeirewired$uidLookupNanos;

    @Unique
    private long jeirewired$uidMapPutNanos;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$buildSearchIndexes(CallbackInfo callback) {
        ElementPrefixParser parser = this.elementPrefixParser;
        Collection<IListElementInfo<?>> infos = this.jeirewired$infos;
        IIngredientManager ingredientManager = this.jeirewired$manager;
        // Both references are dropped so the finished object holds no construction-only data.
        this.jeirewired$infos = null;
        this.jeirewired$manager = null;
        // If the earlier redirect never captured the prefix infos but the rebuild call was
        // intercepted, the prefixes are read from the parser now.
        if (this.jeirewired$prefixInfos == null && this.jeirewired$usesPerIndexRebuild) {
            this.jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        }
        // Nothing is built here when the rebuild call was never intercepted or when there are no
        // prefixes.
        if (infos == null || this.jeirewired$prefixInfos == null || this.jeirewired$prefixInfos.isEmpty()) {
            return;
        }
        long buildStarted = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables =
                SearchIndexBuilder.build(this.jeirewired$prefixInfos, infos, ingredientManager);
        if (buildStarted != 0L) {
            SearchDiagnostics.elementSearchBuild(System.nanoTime() - buildStarted,
                    this.jeirewired$uidLookupNanos, this.jeirewired$uidMapPutNanos);
        }
        // Searchable i is keyed by prefix info i, so build must return the searchables in prefix
        // order, at most one per prefix. Each one is also added to the combined searchables.
        for (int i = 0; i < searchables.size(); i++) {
            PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = searchables.get(i);
            this.prefixedSearchables.put(this.jeirewired$prefixInfos.get(i), searchable);
            this.combinedSearchables.addSearchable(searchable);
        }
    }
}
