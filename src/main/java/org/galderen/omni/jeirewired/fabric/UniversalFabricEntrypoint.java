/*
 * Forwards both Fabric initializer callbacks to a single delegate. The delegate is built on first
 * use from the class name OmniRuntime.fabricEntrypoint returns and is called by method name.
 */
package org.galderen.omni.jeirewired.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.OmniRuntime;

public final class UniversalFabricEntrypoint implements ModInitializer, ClientModInitializer {
    private static Object delegate;

    @Override
    public void onInitialize() {
        OmniRuntime.invoke(delegate(), "onInitialize");
    }

    @Override
    public void onInitializeClient() {
        OmniRuntime.invoke(delegate(), "onInitializeClient");
    }

    /**
     * Synchronized so concurrent first calls create one delegate; whichever callback runs first
     * creates it.
     */
    private static synchronized Object delegate() {
        if (delegate == null) {
            delegate = OmniRuntime.newInstance(OmniRuntime.fabricEntrypoint());
        }
        return delegate;
    }
}
