/*
 * Holds the mod id and version. initialize registers the mod with QuantifiedAPI, then sets up the
 * search and sorted result caches.
 */
package org.galderen.jeirewired.neo262;

import org.galderen.jeirewired.neo262.shared.jeirewired.SearchResultCache;
import org.galderen.jeirewired.neo262.shared.jeirewired.SortedResultCache;
import org.galderen.quantified.api.QuantifiedAPI;

public final class JeiRewired {
    public static final String MOD_ID = "jeirewired", VERSION = "1.3.4";
    private JeiRewired() {}

    public static void initialize() { QuantifiedAPI.registerV2(MOD_ID, "JEI Rewired", VERSION); SearchResultCache.initialize(); SortedResultCache.initialize(); }
}
