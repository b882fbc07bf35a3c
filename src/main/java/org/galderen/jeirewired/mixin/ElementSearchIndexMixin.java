/*
 * Takes over how ElementSearch fills its prefixed search indexes during construction. Redirects in
 * the constructor stop the per-prefix building, either by handing it an empty prefix list or by
 * making each rebuildSearchIndex call a no-op. Meanwhile they record the prefix infos, the element
 * infos and the ingredient manager. At constructor return, SearchIndexBuilder builds every
 * searchable in one pass, and each is registered in prefixedSearchables and combinedSearchables.
 * With SearchDiagnostics enabled, time spent on UID lookups and allElements puts is summed and
 * reported alongside the build time.
 */
package org.galderen.jeirewired.mixin;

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

import org.galderen.shared.jeirewired.SearchDiagnostics;
import org.galderen.shared.jeirewired.SearchIndexBuilder;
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

    @Unique
    private List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$prefixInfos;
    @Unique
    private Collection<IListElementInfo<?>> jeirewired$infos;
    @Unique
    private IIngredientManager jeirewired$ingredientManager;
    @Unique
    private ElementPrefixParser jeirewired$elementPrefixParser;
    @Unique
    private boolean jeirewired$usesPerIndexRebuild;
    @Unique
    private long jeirewired$uidLookupNanos;
    @Unique
    private long jeirewired$uidMapPutNanos;

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementPrefixParser;allPrefixInfos()Ljava/util/Collection;"))
    private Collection<PrefixInfo<IListElementInfo<?>, IListElement<?>>> jeirewired$capturePrefixInfos(ElementPrefixParser parser) {
        jeirewired$prefixInfos = new ArrayList<>(parser.allPrefixInfos());
        return List.of();
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Collection;iterator()Ljava/util/Iterator;"))
    private Iterator<?> jeirewired$captureIngredientInfos(Collection<?> infos) {
        if (jeirewired$infos == null) {
            jeirewired$infos = (Collection<IListElementInfo<?>>) infos;
        }
        return infos.iterator();
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lmezz/jei/gui/search/ElementSearch;rebuildSearchIndex(Lmezz/jei/gui/search/ElementSearchIndex;Ljava/util/Collection;)V"))
    private void jeirewired$captureIndexBuild(
            ElementSearch instance,
            @Coerce Object index,
            Collection<IListElementInfo<?>> infos
    ) {
        jeirewired$usesPerIndexRebuild = true;
        if (jeirewired$elementPrefixParser == null) {
            try {
                Field parserField = instance.getClass().getDeclaredField("elementPrefixParser");
                parserField.setAccessible(true);
                jeirewired$elementPrefixParser = (ElementPrefixParser) parserField.get(instance);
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
        jeirewired$ingredientManager = ingredientManager;
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        IIngredientHelper helper = ingredientManager.getIngredientHelper(ingredient.getType());
        Object uid = helper.getUid(ingredient, UidContext.Ingredient);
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
        // Every Map.put in the constructor is still performed, but only puts into allElements,
        // matched by identity, are timed.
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
        Collection<IListElementInfo<?>> infos = jeirewired$infos;
        IIngredientManager ingredientManager = jeirewired$ingredientManager;
        // On the per-index path no prefix infos were captured earlier, so they are fetched from
        // the parser here.
        if (jeirewired$prefixInfos == null && jeirewired$usesPerIndexRebuild
                && jeirewired$elementPrefixParser != null) {
            jeirewired$prefixInfos = new ArrayList<>(jeirewired$elementPrefixParser.allPrefixInfos());
        }
        if (jeirewired$prefixInfos != null && !jeirewired$prefixInfos.isEmpty()) {
            long buildStarted = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables =
                    SearchIndexBuilder.build(jeirewired$prefixInfos, infos, ingredientManager);
            if (buildStarted != 0L) {
                SearchDiagnostics.elementSearchBuild(System.nanoTime() - buildStarted,
                        jeirewired$uidLookupNanos, jeirewired$uidMapPutNanos);
            }
            // Searchables are paired with prefix infos by position, so the builder must return
            // them in the same order and no more of them than there are prefix infos.
            for (int i = 0; i < searchables.size(); i++) {
                PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = searchables.get(i);
                prefixedSearchables.put(jeirewired$prefixInfos.get(i), searchable);
                combinedSearchables.addSearchable(searchable);
            }
        }

        // Clears the captured references once the build is done; the prefix infos, the per-index
        // flag and the timing totals stay set.
        jeirewired$infos = null;
        jeirewired$ingredientManager = null;
        jeirewired$elementPrefixParser = null;
    }
}
