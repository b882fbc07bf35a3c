package org.galderen.stubs.fabric;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.galderen.stubs.launch.Launch;

/**
 * Host example standing in for Fabric Loader on a client: reads fabric.mod.json, applies each
 * Mixin config's plugin, creates one instance per "main" entrypoint (onInitialize) and per
 * "client" entrypoint (onInitializeClient), then runs client ticks: the client's posted tasks, then
 * END_CLIENT_TICK. Argument: the number of ticks.
 */
public final class FabricHost {
    private FabricHost() {
    }

    public static void main(String[] args) throws Throwable {
        Minecraft minecraft = Minecraft.getInstance();
        JsonObject mod = JsonParser.parseString(Launch.resource("fabric.mod.json")).getAsJsonObject();
        String version = FabricLoader.getInstance().getModContainer("minecraft")
                .orElseThrow(() -> new IllegalStateException("set -Dminecraft.version"))
                .getMetadata().getVersion().getFriendlyString();
        System.out.println("[fabric] Minecraft " + version + ", mod " + mod.get("id").getAsString());
        Launch.applyMixinConfigs("fabric", Launch.strings(mod.getAsJsonArray("mixins")));
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (String name : Launch.strings(entrypoints.getAsJsonArray("main"))) {
            ((ModInitializer) Launch.construct(Class.forName(name), new Class<?>[0])).onInitialize();
            System.out.println("[fabric] main entrypoint " + name);
        }
        for (String name : Launch.strings(entrypoints.getAsJsonArray("client"))) {
            ((ClientModInitializer) Launch.construct(Class.forName(name), new Class<?>[0])).onInitializeClient();
            System.out.println("[fabric] client entrypoint " + name);
        }
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 3;
        for (int tick = 1; tick <= ticks; tick++) {
            minecraft.runAllTasks();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
            System.out.println("[fabric] client tick " + tick);
        }
    }
}
