/*
 * Reworks how ElementSearch builds its prefixed search indexes. The constructor's redirects hide
 * the prefix infos from the original code, suppress its rebuildSearchIndex call while storing the
 * element infos, and route UID lookups through the ingredient helper while keeping the manager.
 * The RETURN hook then builds every prefixed searchable in one pass with SearchIndexBuilder and
 * registers each searchable in both prefixedSearchables and combinedSearchables. When
 * SearchDiagnostics is enabled, UID lookup time and allElements put time are added up and reported
 * with the build time.
 */
package org.galderen.jeirewired.neo1211.mixin;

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

import org.galderen.jeirewired.neo1211.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo1211.shared.jeirewired.SearchIndexBuilder;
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
    @Shadow @Final private ElementPrefixParser elementPrefixParser;
    @Shadow @Final private Map<PrefixInfo<IListElementInfo<?>, IListElement<?>>, PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> prefixedSearchables;
    @Shadow private CombinedSearchables<IListElement<?>> combinedSearchables;
    @Shadow @Final private Map<Object, IListElement<?>> allElements;

    /**
     * Element infos taken from the suppressed rebuildSearchIndex call. They are cleared in the
     * RETURN hook so the collection is not kept after construction.
     */
    @Unique
    private Collection<IListElementInfo<?>> jeirewired$infos;
    @Unique
    private IIngredientManager jeirewired$manager;
    @Unique
    private List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$prefixInfos;
    /**
     * Set when the rebuildSearchIndex redirect fires. The RETURN hook uses it to decide whether to
     * read the prefix infos from the parser as a fallback.
     */
    @Unique
    private boolean jeirewired$usesPerIndexRebuild;
    @Unique
    private long jeirewired$uidLookupNanos;
    @Unique
    private long jeirewired$uidMapPutNanos;

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementPrefixParser;allPrefixInfos()Ljava/util/Collection;"))
    private Collection<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$capturePrefixInfos(
            final ElementPrefixParser parser) {
        jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        // The constructor gets an empty list, so its own per-prefix work sees no prefixes. The
        // full copy is kept for the one-pass build in the RETURN hook.
        return List.of();
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;rebuildSearchIndex(Lmezz/jei/gui/search/ElementSearchIndex;Ljava/util/Collection;)V"))
    private void jeirewired$captureIndexBuild(
            final ElementSearch instance,
            @Coerce final Object index,
            final Collection<IListElementInfo<?>> infos) {
        // Nothing is built here. Only the element infos are stored, and the index argument is
        // ignored.
        this.jeirewired$usesPerIndexRebuild = true;
        this.jeirewired$infos = infos;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;getUid(Lmezz/jei/api/ingredients/ITypedIngredient;Lmezz/jei/api/runtime/IIngredientManager;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidLookup(
            final ITypedIngredient ingredient,
            final IIngredientManager ingredientManager) {
        // The manager is saved for the later build. It stays null if no UID lookup happened during
        // construction.
        this.jeirewired$manager = ingredientManager;
        // started also works as the on/off flag. It is 0 when diagnostics are off, so no time is
        // added.
        final long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        final IIngredientHelper helper = ingredientManager.getIngredientHelper(ingredient.getType());
        final Object uid = helper.getUid(ingredient, UidContext.Ingredient);
        if (started != 0L) {
            this.jeirewired$uidLookupNanos += System.nanoTime() - started;
        }
        return uid;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidMapPut(final Map<Object, Object> map, final Object uid,
            final Object element) {
        // Every Map.put in the constructor passes through here, but only puts into allElements,
        // compared by identity, are timed.
        final boolean uidMap = map == (Object) this.allElements;
        final long started = SearchDiagnostics.enabled() && uidMap ? System.nanoTime() : 0L;
        final Object previous = map.put(uid, element);
        if (started != 0L) {
            this.jeirewired$uidMapPutNanos += System.nanoTime() - started;
        }
        return previous;
    }

    /**
     * Builds the prefixed searchables once from the captured prefix infos and
     * element infos at the end of the constructor.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$buildSearchIndexes(final CallbackInfo callback) {
        final ElementPrefixParser parser = this.elementPrefixParser;
        final Collection<IListElementInfo<?>> infos = this.jeirewired$infos;
        final IIngredientManager ingredientManager = this.jeirewired$manager;
        this.jeirewired$infos = null;
        this.jeirewired$manager = null;
        // The ordering holds: the redirects inside the constructor run first, so this hook sees
        // their stored state.
        if (this.jeirewired$prefixInfos == null && this.jeirewired$usesPerIndexRebuild) {
            // Prefix infos were not captured; read them from the parser directly.
            this.jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        }
        // With no element infos, or no or empty prefix infos, nothing is built and
        // prefixedSearchables stays as the constructor left it.
        if (infos == null || this.jeirewired$prefixInfos == null
                || this.jeirewired$prefixInfos.isEmpty()) {
            return;
        }
        final long buildStarted = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        final List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables =
                SearchIndexBuilder.build(this.jeirewired$prefixInfos, infos, ingredientManager);
        if (buildStarted != 0L) {
            SearchDiagnostics.elementSearchBuild(System.nanoTime() - buildStarted,
                    this.jeirewired$uidLookupNanos, this.jeirewired$uidMapPutNanos);
        }
        // Each searchable is paired with the prefix info at the same position, so the list from
        // SearchIndexBuilder.build has to follow the order of jeirewired$prefixInfos.
        for (int i = 0; i < searchables.size(); i++) {
            final PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = searchables.get(i);
            this.prefixedSearchables.put(this.jeirewired$prefixInfos.get(i), searchable);
            this.combinedSearchables.addSearchable(searchable);
        }
    }
}
