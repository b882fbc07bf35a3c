package org.galderen.stubs.forge;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLLoader;

import org.galderen.stubs.launch.Launch;

/**
 * Host example standing in for Forge: reads META-INF/mods.toml and the jar manifest's
 * MixinConfigs, applies each config's plugin, constructs the class whose @Mod names the mod id,
 * then runs client ticks: the client's posted tasks, then START and END on the game event bus. Argument: the number of ticks.
 */
public final class ForgeHost {
    private ForgeHost() {
    }

    public static void main(String[] args) throws Throwable {
        Minecraft minecraft = Minecraft.getInstance();
        String modsToml = Launch.resource("META-INF/mods.toml");
        Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(modsToml);
        if (!modId.find()) {
            throw new IllegalStateException("mods.toml names no modId");
        }
        System.out.println("[forge] Minecraft " + FMLLoader.versionInfo().mcVersion() + ", mod " + modId.group(1));
        Manifest manifest = new Manifest(new ByteArrayInputStream(
                Launch.resource("META-INF/MANIFEST.MF").getBytes(StandardCharsets.UTF_8)));
        String configs = manifest.getMainAttributes().getValue("MixinConfigs");
        Launch.applyMixinConfigs("forge", configs == null ? List.of() : Arrays.asList(configs.split("\\s*,\\s*")));
        Class<?> modClass = Launch.annotatedClass("META-INF/mods.toml", Mod.class,
                values -> modId.group(1).equals(values.get("value")));
        Launch.construct(modClass, new Class<?>[0]);
        System.out.println("[forge] constructed " + modClass.getName());
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 3;
        for (int tick = 1; tick <= ticks; tick++) {
            minecraft.runAllTasks();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            System.out.println("[forge] client tick " + tick);
        }
    }
}
