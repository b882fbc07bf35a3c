package org.galderen.jeirewired.fabric1201.fabric;

import com.mojang.logging.LogUtils;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IIngredientFilter;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.common.Internal;

import net.minecraft.class_310;

/**
 * Benchmark probe, registered at the end of each client tick when the jeirewired.benchmark property
 * is true. Like ClientSmokeCheck it counts ticks only while there is a JEI runtime, a player and a
 * level; on the 40th such tick it times a few searches through JEI's ingredient filter, logs each
 * as a JEI_REWIRED_PERF line and clears the filter. It runs once per runtime.
 */
public final class PortPerfProbe {
    private static final String[] QUERIES = {"stone", "@minecraft", "jeirewired_nonexistent_ingredient_987654321"};
    private static IJeiRuntime runtime;
    private static int ticks;

    private PortPerfProbe() {
    }

    static void tick(class_310 minecraft) {
        IJeiRuntime available = Internal.getOptionalJeiRuntime().orElse(null);
        // A new or removed runtime starts the count again.
        if (available != runtime) {
            runtime = available;
            ticks = 0;
        }
        if (runtime == null || minecraft.field_1724 == null || minecraft.field_1687 == null || ++ticks != 40) {
            return;
        }
        IIngredientFilter filter = runtime.getIngredientFilter();
        for (String query : QUERIES) {
            long started = System.nanoTime();
            filter.setFilterText(query);
            int results = filter.getFilteredIngredients(VanillaTypes.ITEM_STACK).size();
            LogUtils.getLogger().info("JEI_REWIRED_PERF query={} results={} micros={}",
                query, results, (System.nanoTime() - started) / 1000);
        }
        filter.setFilterText("");
    }
}
