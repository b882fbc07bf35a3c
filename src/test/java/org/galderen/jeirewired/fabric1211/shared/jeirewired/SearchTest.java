/*
 * Tests the 1.21.1 port's search pieces. SearchIndexBuilder builds its prefix indexes in slices
 * that are drained from ClientTickSearchBuildQueue. SearchIntersection and SearchDistinct combine
 * the results of single tokens. SearchResultCache and RecentSearchCache store results keyed by
 * search id or index generation together with the token. SortedResultCache reuses a sorted order
 * within one filter id when the comparator is the same instance, and NativeRankOrder orders
 * elements by their sorted index. ElementSearchMixin keeps a compact search domain built from the
 * added ingredients. Each test calls JeiRewired.initialize before using these classes.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.config.IIngredientFilterConfig;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.search.PrefixedSearchable;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.ingredients.ListElement;
import mezz.jei.gui.ingredients.ListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementPrefixParser.TokenInfo;
import mezz.jei.gui.search.ElementSearch;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.fabric1211.JeiRewired;
import org.galderen.jeirewired.fabric1211.mixin.ElementSearchMixin;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class SearchTest {
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ListElement<ItemStack> element(int index) {
        // Every element wraps the same kind of stack and is told apart only by its index.
        return new ListElement<>(new TypedIngredient<>(VanillaTypes.ITEM_STACK, new ItemStack(null)), index);
    }

    private static Set<IListElement<?>> set(IListElement<?>... elements) {
        // The set is backed by an identity map, so membership depends on the instance, not on
        // equals.
        Set<IListElement<?>> set = Collections.newSetFromMap(new IdentityHashMap<>());
        Collections.addAll(set, elements);
        return set;
    }

    private static ElementPrefixParser parser() {
        // The anonymous config overrides nothing, so every setting comes from the interface
        // defaults.
        return new ElementPrefixParser(null, new IIngredientFilterConfig() {
        });
    }

    @Test
    void theIndexIsBuiltInClientTickSlicesAndThenAnswersQueries() throws InterruptedException {
        Minecraft.getInstance();
        JeiRewired.initialize();
        List<IListElementInfo<?>> infos = new ArrayList<>();
        for (int i = 0; i < 5_000; i++) {
            // A subclass of ListElementInfo is not safe for workers, so its strings are read in ticks.
            infos.add(new ListElementInfo<>(element(i), "Stone " + i, "Minecraft",
                    ResourceLocation.fromNamespaceAndPath("minecraft", "stone_" + i), List.of(), List.of()) {
            });
        }
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes = new ArrayList<>(parser().allPrefixInfos());

        // build returns before any index exists; the indexes fill in only as the queue is drained.
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables = SearchIndexBuilder.build(prefixes, infos, null);
        assertFalse(SearchIndexBuilder.hasBuiltIndexesForBenchmark(searchables));
        // Each pass drains the queue once and sleeps 1 ms, with a deadline of 20,000,000,000 ns,
        // which is 20 s.
        for (long end = System.nanoTime() + 20_000_000_000L;
             !SearchIndexBuilder.hasBuiltIndexesForBenchmark(searchables) && System.nanoTime() < end; Thread.sleep(1)) {
            ClientTickSearchBuildQueue.drain();
        }

        assertTrue(SearchIndexBuilder.hasBuiltIndexesForBenchmark(searchables));
        List<IListElement<?>> found = new ArrayList<>();
        // Among "Stone 0" to "Stone 4999", only "Stone 4217" contains "4217", so exactly one
        // element matches.
        searchables.get(prefixes.indexOf(ElementPrefixParser.NO_PREFIX)).getSearchResults("4217", found::addAll);
        assertEquals(List.of(infos.get(4217).getElement()), found);
    }

    @Test
    void resultsAreIntersectedDeduplicatedAndCachedPerIndexGenerationAndTooltipsSplitIntoWords() {
        JeiRewired.initialize();
        IListElement<?> a = element(0);
        IListElement<?> b = element(1);
        IListElement<?> c = element(2);
        Set<IListElement<?>> stone = set(a, b);
        // {a, b} intersected with {b, c} leaves {b}.
        Set<IListElement<?>> both = SearchIntersection.intersect(List.of(stone, set(b, c)));
        assertEquals(Set.of(b), both);
        // A single token's set is handed on, but writes to the result never reach it.
        SearchIntersection.intersect(List.of(stone)).remove(a);
        assertTrue(stone.contains(a));
        // Order of first appearance is kept: b, c, a.
        assertEquals(List.of(b, c, a), SearchDistinct.sequential(Stream.of(b, c, b, a, c), null).toList());

        // Each search gets a new id, so entries stored under earlier ids are not reused.
        long search = SearchResultCache.nextSearchId();
        TokenInfo token = new TokenInfo("stone", ElementPrefixParser.NO_PREFIX);
        assertNull(SearchResultCache.get(search, 0, token));
        SearchResultCache.put(search, 0, token, stone);
        assertSame(stone, SearchResultCache.get(search, 0, token));
        // The same token under index generation 1 misses, so entries are kept per generation.
        assertNull(SearchResultCache.get(search, 1, token));
        TokenInfo letter = new TokenInfo("s", ElementPrefixParser.NO_PREFIX);
        SearchResultCache.put(search, 0, letter, stone);
        // A one-letter token is not stored: put is accepted, but get still returns null.
        assertNull(SearchResultCache.get(search, 0, letter));

        RecentSearchCache recent = new RecentSearchCache();
        recent.put(0, ElementPrefixParser.NO_PREFIX, "stone", both);
        assertSame(both, recent.get(0, ElementPrefixParser.NO_PREFIX, "stone"));
        recent.invalidate(1);
        // After invalidate(1), a lookup at generation 1 finds nothing.
        assertNull(recent.get(1, ElementPrefixParser.NO_PREFIX, "stone"));

        assertEquals(Set.of("diamond", "sword", "sharpness", "v"),
                TooltipSearchTokens.extract(List.of(() -> "Diamond Sword", () -> "\u00a79Sharpness V")));
    }

    @Test
    void aLaterSearchReusesTheSortedOrderAndNativeRanksNeedNoComparator() {
        JeiRewired.initialize();
        List<IListElement<?>> sorted = new ArrayList<>();
        for (int i = 0; i < 600; i++) {
            ListElement<?> element = element(i);
            element.setSortedIndex(599 - i);
            // Element i gets sorted index 599 − i and is inserted at the front, so list position p
            // holds sorted index p.
            sorted.add(0, element);
        }
        List<IListElement<?>> shuffled = new ArrayList<>(sorted);
        Collections.shuffle(shuffled, new Random(1));
        List<IListElement<?>> subset = new ArrayList<>(sorted.subList(100, 300));
        List<IListElement<?>> shuffledSubset = new ArrayList<>(subset);
        Collections.shuffle(shuffledSubset, new Random(2));
        AtomicInteger compares = new AtomicInteger();
        Comparator<IListElement<?>> bySortIndex = (x, y) -> {
            compares.incrementAndGet();
            return Integer.compare(x.getSortedIndex(), y.getSortedIndex());
        };
        ElementSearch search = new ElementSearch(parser());
        long filter = SortedResultCache.nextFilterId();

        // The first sort under this filter id uses the comparator and keeps the sorted order for
        // that id.
        assertEquals(sorted, SortedResultCache.sort(filter, search, shuffled.stream(), bySortIndex, null).toList());
        compares.set(0);
        // A subset under the same filter id with the same comparator instance is ordered from the
        // stored order, with no comparisons.
        assertEquals(subset, SortedResultCache.sort(filter, search, shuffledSubset.stream(), bySortIndex, null).toList());
        assertEquals(0, compares.get());
        // Another comparator instance may order differently, so the snapshot is not reused.
        assertEquals(subset, SortedResultCache.sort(filter, search, shuffledSubset.stream(), bySortIndex::compare, null).toList());
        assertTrue(compares.get() > 0);

        // The subset is ordered by its sorted indexes alone, without a comparator.
        assertEquals(subset, NativeRankOrder.order(shuffledSubset));
        // The same element twice makes the ranks collide, and null is returned.
        assertNull(NativeRankOrder.order(List.of(subset.get(0), subset.get(0))));
    }

    @Test
    void aSearchAfterTheAddsHasTheCompactDomainOfTheAddedElements() throws ReflectiveOperationException {
        JeiRewired.initialize();
        List<IListElement<?>> all = new ArrayList<>();
        // The anonymous subclass returns the test's own list, so the ingredients added after
        // construction are what the search sees.
        ElementSearchMixin search = new ElementSearchMixin() {
            @Override
            public Collection<IListElement<?>> getAllIngredients() {
                return all;
            }
        };
        // As in JEI: the ingredients are added after construction, then a search runs.
        all.add(element(0));
        all.add(element(1));
        Method add = ElementSearchMixin.class.getDeclaredMethod("jeirewired$invalidateCache",
                IListElementInfo.class, IIngredientManager.class, CallbackInfo.class);
        add.setAccessible(true);
        // The add hook is called once with nulls, standing in for its effect after the two adds.
        add.invoke(search, null, null, null);
        Method head = ElementSearchMixin.class.getDeclaredMethod("jeirewired$returnCachedSearch",
                TokenInfo.class, CallbackInfoReturnable.class);
        head.setAccessible(true);
        // The search hook runs with a fresh returnable callback, which triggers building the
        // domain from the current ingredients.
        head.invoke(search, new TokenInfo("stone", ElementPrefixParser.NO_PREFIX),
                new CallbackInfoReturnable<>("getSearchResults", true));
        // The domain holds exactly the added elements, in the order they were added.
        assertArrayEquals(all.toArray(), search.jeirewired$searchDomain());
    }
}
