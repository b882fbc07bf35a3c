/*
 * Changes how JEI's ElementSearch constructor fills its prefixed searchables. It copies the
 * parser's prefix infos while giving the constructor an empty collection, skips the constructor's
 * rebuildSearchIndex call, and keeps the element infos instead. When the constructor returns, all
 * searchables are built in one SearchIndexBuilder pass. UID lookups and puts into allElements are
 * timed when SearchDiagnostics is enabled, and the totals are reported with the build time. The
 * RETURN hook relies on these redirects having already run.
 */
package org.galderen.jeirewired.neo263.mixin;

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

import org.galderen.jeirewired.neo263.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.neo263.shared.jeirewired.SearchIndexBuilder;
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
     * Order matters: the i-th entry is paired with the i-th searchable returned by the builder.
     */
    @Unique
    private List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$prefixInfos;

    @Shadow
    @Final
    private ElementPrefixParser elementPrefixParser;

    @Unique
    private Collection<IListElementInfo<?>> jeirewired$infos;

    @Unique
    private IIngredientManager jeirewired$manager;

    /**
     * Set when a rebuildSearchIndex call was intercepted; it lets the RETURN hook fetch the prefix
     * infos itself if the allPrefixInfos redirect never ran.
     */
    @Unique
    private boolean jeirewired$usesPerIndexRebuild;

    /**
     * Accumulated only while diagnostics are enabled, and reported with the build time.
     */
    @Unique
    private long jeirewired$uidLookupNanos;

    @Unique
    private long jeirewired$uidMapPutNanos;

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementPrefixParser;allPrefixInfos()Ljava/util/Collection;"))
    private Collection<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$capturePrefixInfos(final ElementPrefixParser parser) {
        // Only the prefix infos are captured here; the searchables are built once after construction.
        jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        return List.of();
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;rebuildSearchIndex(Lmezz/jei/gui/search/ElementSearchIndex;Ljava/util/Collection;)V"))
    private void jeirewired$captureIndexBuild(final ElementSearch instance, @Coerce final Object index,
                                              final Collection<IListElementInfo<?>> infos) {
        // Remember the element infos so the index can be built in one pass at the end of the constructor.
        jeirewired$usesPerIndexRebuild = true;
        jeirewired$infos = infos;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;getUid(Lmezz/jei/api/ingredients/ITypedIngredient;Lmezz/jei/api/runtime/IIngredientManager;)Ljava/lang/Object;"))
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object jeirewired$timeUidLookup(final ITypedIngredient ingredient, final IIngredientManager ingredientManager) {
        // The manager is kept for the one-pass build; the uid is computed here through the
        // ingredient helper with UidContext.Ingredient.
        jeirewired$manager = ingredientManager;
        // A start of zero means timing is off.
        final long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        final IIngredientHelper helper = ingredientManager.getIngredientHelper(ingredient.getType());
        final Object uid = helper.getUid(ingredient, UidContext.Ingredient);
        if (started != 0L) {
            jeirewired$uidLookupNanos += System.nanoTime() - started;
        }
        return uid;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidMapPut(final Map<Object, Object> map, final Object uid, final Object element) {
        // Only puts into allElements are timed; the Object cast lets the two differently typed
        // maps be compared by reference.
        final boolean uidMap = (Object) map == allElements;
        final long started = SearchDiagnostics.enabled() && uidMap ? System.nanoTime() : 0L;
        final Object previous = map.put(uid, element);
        if (started != 0L) {
            jeirewired$uidMapPutNanos += System.nanoTime() - started;
        }
        return previous;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$buildSearchIndexes(final CallbackInfo callback) {
        final ElementPrefixParser parser = elementPrefixParser;
        final Collection<IListElementInfo<?>> infos = jeirewired$infos;
        final IIngredientManager ingredientManager = jeirewired$manager;
        // Cleared so the finished instance holds no references to the construction-time infos and
        // manager.
        jeirewired$infos = null;
        jeirewired$manager = null;
        // Fallback for when the constructor took the rebuild path without calling allPrefixInfos.
        if (jeirewired$prefixInfos == null && jeirewired$usesPerIndexRebuild) {
            jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        }

        // With no captured infos or no prefixes, nothing is built and the searchables stay as the
        // constructor left them.
        if (infos != null && jeirewired$prefixInfos != null && !jeirewired$prefixInfos.isEmpty()) {
            final long buildStarted = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
            final List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables =
                SearchIndexBuilder.build(jeirewired$prefixInfos, infos, ingredientManager);
            if (buildStarted != 0L) {
                SearchDiagnostics.elementSearchBuild(System.nanoTime() - buildStarted, jeirewired$uidLookupNanos,
                    jeirewired$uidMapPutNanos);
            }

            // Each searchable goes into both the per-prefix map and the combined set under the
            // prefix info at the same index.
            for (int i = 0; i < searchables.size(); i++) {
                final var searchable = searchables.get(i);
                this.prefixedSearchables.put(jeirewired$prefixInfos.get(i), searchable);
                this.combinedSearchables.addSearchable(searchable);
            }
        }
    }
}
