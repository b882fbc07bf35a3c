/*
 * Moves the building of JEI's per-prefix search indexes in ElementSearch out of its constructor
 * and into one batch at constructor return. While the constructor runs, redirects capture the
 * prefix infos, the element info collection and the ingredient manager. They also replace JEI's
 * per-index rebuild call with a capture of its prefix parser. Uid lookups and puts into
 * allElements are timed when diagnostics are on. At return, SearchIndexBuilder builds one
 * searchable per captured prefix info; each is added to both prefixedSearchables and
 * combinedSearchables, and the temporary references are cleared.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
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

import org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchDiagnostics;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchIndexBuilder;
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
    @Shadow @Final private CombinedSearchables<IListElement<?>> combinedSearchables;
    @Shadow @Final private Map<Object, IListElement<?>> allElements;

    /**
     * Kept in the same order as the real prefix infos, so entry i pairs with the i-th searchable
     * built at return.
     */
    @Unique
    private List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$prefixInfos;

    @Unique
    private Collection<IListElementInfo<?>> jeirewired$infos;

    @Unique
    private IIngredientManager jeirewired$ingredientManager;

    @Unique
    private ElementPrefixParser jeirewired$elementPrefixParser;

    /**
     * Set when the constructor calls rebuildSearchIndex; at return it allows the prefixes to be
     * read from the reflected parser.
     */
    @Unique
    private boolean jeirewired$usesPerIndexRebuild;

    /**
     * Both timing totals accumulate over every ingredient in one construction and are reported
     * once, after the build.
     */
    @Unique
    private long jeirewired$uidLookupNanos;

    @Unique
    private long jeirewired$uidMapPutNanos;

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementPrefixParser;allPrefixInfos()Ljava/util/Collection;"))
    private Collection<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$capturePrefixInfos(
            ElementPrefixParser parser
    ) {
        // The real prefix infos are copied for later use, and the constructor gets an empty
        // collection in their place.
        this.jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        return List.of();
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Collection;iterator()Ljava/util/Iterator;"))
    private Iterator<?> jeirewired$captureIngredientInfos(Collection<?> ingredientInfos) {
        // Every Collection.iterator() call in the constructor is redirected, but only the first
        // collection seen is kept as the infos; later ones pass through untouched.
        if (this.jeirewired$infos == null) {
            this.jeirewired$infos = (Collection<IListElementInfo<?>>) ingredientInfos;
        }
        return ingredientInfos.iterator();
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;rebuildSearchIndex(Lmezz/jei/gui/search/ElementSearchIndex;Ljava/util/Collection;)V"))
    private void jeirewired$captureIndexBuild(ElementSearch instance, @Coerce Object ignoredIndex, Collection<IListElementInfo<?>> ingredientInfos) {
        // The rebuild call itself is dropped, so nothing is built here; the only effects are the
        // flag and the capture of the parser.
        this.jeirewired$usesPerIndexRebuild = true;
        if (this.jeirewired$elementPrefixParser == null) {
            try {
                // The parser is read by reflection from a field named elementPrefixParser declared
                // on the runtime class; if the field is missing, construction fails with
                // IllegalStateException.
                Field field = instance.getClass().getDeclaredField("elementPrefixParser");
                field.setAccessible(true);
                this.jeirewired$elementPrefixParser = (ElementPrefixParser) field.get(instance);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("JEI per-index rebuild path did not expose its prefix parser", exception);
            }
        }
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;getUid(Lmezz/jei/api/ingredients/ITypedIngredient;Lmezz/jei/api/runtime/IIngredientManager;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidLookup(
            ITypedIngredient ingredient,
            IIngredientManager ingredientManager
    ) {
        // The manager is remembered here because it is needed for the batch build at return.
        this.jeirewired$ingredientManager = ingredientManager;
        long start = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        IIngredientHelper helper = ingredientManager.getIngredientHelper(ingredient.getType());
        // The uid comes from the helper for the ingredient's type, using UidContext.Ingredient.
        Object uid = helper.getUid(ingredient, UidContext.Ingredient);
        // start stays 0 when diagnostics are off, so 0 marks an untimed call.
        if (start != 0L) {
            this.jeirewired$uidLookupNanos += System.nanoTime() - start;
        }
        return uid;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object jeirewired$timeUidMapPut(Map<Object, Object> map, Object uid, Object element) {
        // Every Map.put in the constructor is redirected, but only puts into allElements, matched
        // by reference, are timed.
        boolean timedMap = (Object) map == this.allElements;
        long start = SearchDiagnostics.enabled() && timedMap ? System.nanoTime() : 0L;
        Object previous = map.put(uid, element);
        if (start != 0L) {
            this.jeirewired$uidMapPutNanos += System.nanoTime() - start;
        }
        return previous;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void jeirewired$buildSearchIndexes(CallbackInfo ci) {
        Collection<IListElementInfo<?>> infos = this.jeirewired$infos;
        IIngredientManager ingredientManager = this.jeirewired$ingredientManager;
        // If prefixes were not captured by the first redirect but the per-index path ran, they are
        // read from the reflected parser now.
        if (this.jeirewired$prefixInfos == null && this.jeirewired$usesPerIndexRebuild && this.jeirewired$elementPrefixParser != null) {
            this.jeirewired$prefixInfos = new ArrayList<>(this.jeirewired$elementPrefixParser.allPrefixInfos());
        }
        // With no prefixes there is nothing to build; the captured references are dropped and the
        // maps stay as the constructor left them.
        if (this.jeirewired$prefixInfos == null || this.jeirewired$prefixInfos.isEmpty()) {
            this.jeirewired$infos = null;
            this.jeirewired$ingredientManager = null;
            this.jeirewired$elementPrefixParser = null;
            return;
        }

        long start = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables =
                SearchIndexBuilder.build(this.jeirewired$prefixInfos, infos, ingredientManager);
        // Build time is reported together with the accumulated uid lookup and allElements put
        // times.
        if (start != 0L) {
            SearchDiagnostics.elementSearchBuild(
                    System.nanoTime() - start,
                    this.jeirewired$uidLookupNanos,
                    this.jeirewired$uidMapPutNanos
            );
        }
        // Searchable i is stored under prefix info i, so the builder must return its results in
        // the captured order. No more searchables may be returned than there are prefix infos.
        for (int i = 0; i < searchables.size(); i++) {
            PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = searchables.get(i);
            this.prefixedSearchables.put(this.jeirewired$prefixInfos.get(i), searchable);
            this.combinedSearchables.addSearchable(searchable);
        }
        // The infos, manager and parser are released, while the prefix info list and timing totals
        // remain on the instance.
        this.jeirewired$infos = null;
        this.jeirewired$ingredientManager = null;
        this.jeirewired$elementPrefixParser = null;
    }
}
