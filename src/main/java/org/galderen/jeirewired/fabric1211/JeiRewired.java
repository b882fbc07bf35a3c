/*
 * Holds the mod id and version. initialize registers the mod with QuantifiedAPI, then initializes
 * the search-result cache and the sorted-result cache, in that order.
 */
package org.galderen.jeirewired.fabric1211;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.SearchResultCache;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.SortedResultCache;
import org.galderen.quantified.api.QuantifiedAPI;

public final class JeiRewired {
    public static final String MOD_ID = "jeirewired";
    public static final String VERSION = "1.3.4";

    private JeiRewired() {
    }

    public static void initialize() {
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", VERSION);
        SearchResultCache.initialize();
        SortedResultCache.initialize();
    }
}
