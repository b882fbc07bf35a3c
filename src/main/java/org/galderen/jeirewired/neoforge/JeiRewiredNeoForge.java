/*
 * Client-only NeoForge entry point. It asks OmniRuntime for the version-specific package and calls
 * static methods there by class and method name. Initialization and class preloading run in the
 * constructor, and a post-tick listener drains that package's search-build queue on every client
 * tick.
 */
package org.galderen.jeirewired.neoforge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.galderen.jeirewired.neo1211.shared.jeirewired.OmniRuntime;

@Mod(value = "jeirewired", dist = Dist.CLIENT)
public final class JeiRewiredNeoForge {
    /**
     * Static so the static tick listener can reach the class name the constructor computed; it is
     * set before the listener is registered.
     */
    private static String queueClass;

    public JeiRewiredNeoForge(IEventBus bus) {
        String versionPackage = OmniRuntime.neoPackage();
        queueClass = versionPackage + ".shared.jeirewired.ClientTickSearchBuildQueue";
        // With the stockBaseline property set, initialization and class preloading are skipped but
        // the queue is still drained every tick.
        if (!Boolean.getBoolean("jeirewired.stockBaseline")) {
            OmniRuntime.invokeStatic(versionPackage + ".JeiRewired", "initialize");
            OmniRuntime.invokeStatic(versionPackage + ".shared.jeirewired.ClientClassPreloader", "start");
        }
        NeoForge.EVENT_BUS.addListener(JeiRewiredNeoForge::tick);
    }

    private static void tick(ClientTickEvent.Post event) {
        OmniRuntime.invokeStatic(queueClass, "drain");
    }
}
