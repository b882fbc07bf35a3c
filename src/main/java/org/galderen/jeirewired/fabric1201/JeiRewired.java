/*
 * Registers the mod with the Quantified API under its id, display name and version, then
 * initializes this package's search-result cache and then its sorted-result cache.
 */
package org.galderen.jeirewired.fabric1201;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchResultCache;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.SortedResultCache;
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
