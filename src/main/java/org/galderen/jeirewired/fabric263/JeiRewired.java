/*
 * Runs the shared startup: registers the mod's id, display name and version with QuantifiedAPI,
 * then initializes the search and sorted result caches, in that order.
 */
package org.galderen.jeirewired.fabric263;

import org.galderen.jeirewired.fabric263.shared.jeirewired.SearchResultCache;
import org.galderen.jeirewired.fabric263.shared.jeirewired.SortedResultCache;
import org.galderen.quantified.api.QuantifiedAPI;

public final class JeiRewired {
    public static final String MOD_ID = "jeirewired";

    public static final String VERSION = "1.3.4";

    private JeiRewired() {
    }

    public static void initialize() {
        QuantifiedAPI.registerV2(MOD_ID, "JEI Rewired", VERSION);
        SearchResultCache.initialize();
        SortedResultCache.initialize();
    }
}
