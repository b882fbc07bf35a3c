/*
 * Registers the mod with the Quantified API under its id, display name and version, then
 * initializes the search-result cache and the sorted-result cache, in that order.
 */
package org.galderen.jeirewired;

import org.galderen.quantified.api.QuantifiedAPI;
import org.galderen.shared.jeirewired.SearchResultCache;
import org.galderen.shared.jeirewired.SortedResultCache;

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
