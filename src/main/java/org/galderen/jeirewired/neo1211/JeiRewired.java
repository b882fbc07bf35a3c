package org.galderen.jeirewired.neo1211;

import org.galderen.jeirewired.neo1211.shared.jeirewired.ClientClassPreloader;
import org.galderen.jeirewired.neo1211.shared.jeirewired.SearchResultCache;
import org.galderen.jeirewired.neo1211.shared.jeirewired.SortedResultCache;
import org.galderen.quantified.api.QuantifiedAPI;

public final class JeiRewired {
    public static final String MOD_ID = "jeirewired";
    public static final String VERSION = "1.3.4";

    private JeiRewired() {
    }

    /**
     * This registers the mod under MOD_ID and VERSION, then prepares the search and sorted result
     * caches and starts the client class preloading.
     */
    public static void initialize() {
        QuantifiedAPI.registerV2(MOD_ID, "JEI Rewired", VERSION);
        SearchResultCache.initialize();
        SortedResultCache.initialize();
        ClientClassPreloader.start();
    }
}
