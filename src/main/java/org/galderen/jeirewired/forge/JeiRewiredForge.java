/*
 * The Forge mod entry point calls the initializer's initialize and then the tick handler's
 * register through OmniRuntime, by name.
 */
package org.galderen.jeirewired.forge;

import net.minecraftforge.fml.common.Mod;

import org.galderen.shared.jeirewired.OmniRuntime;

@Mod("jeirewired")
public final class JeiRewiredForge {
    public JeiRewiredForge() {
        OmniRuntime.invokeStatic(OmniRuntime.forgeInitializer(), "initialize");
        OmniRuntime.invokeStatic(OmniRuntime.forgeTickHandler(), "register");
    }
}
