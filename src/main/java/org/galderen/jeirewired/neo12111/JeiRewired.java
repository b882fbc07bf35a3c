package org.galderen.jeirewired.neo12111;

import org.galderen.jeirewired.neo12111.shared.jeirewired.ClientClassPreloader;
import org.galderen.jeirewired.neo12111.shared.jeirewired.SearchResultCache;
import org.galderen.jeirewired.neo12111.shared.jeirewired.SortedResultCache;
import org.galderen.quantified.api.QuantifiedAPI;

public final class JeiRewired {
    public static final String MOD_ID = "jeirewired";
    public static final String VERSION = "1.3.4";

    private JeiRewired() {}

    /**
     * Registration with QuantifiedAPI comes before both result caches are initialized.
     */
    public static void initialize() {
        QuantifiedAPI.registerV2(MOD_ID, "JEI Rewired", VERSION);
        SearchResultCache.initialize();
        SortedResultCache.initialize();
        ClientClassPreloader.start();
    }
}
