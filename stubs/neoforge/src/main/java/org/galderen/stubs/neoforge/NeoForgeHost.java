package org.galderen.stubs.neoforge;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.galderen.stubs.launch.Launch;

/**
 * Host example standing in for NeoForge on a client: reads META-INF/neoforge.mods.toml, applies
 * each [[mixins]] config's plugin, constructs the client class whose @Mod names the mod id with
 * the mod's event bus, then runs client ticks: the client's posted tasks, then Pre and Post. Argument: the number of ticks.
 */
public final class NeoForgeHost {
    private NeoForgeHost() {
    }

    public static void main(String[] args) throws Throwable {
        Minecraft minecraft = Minecraft.getInstance();
        String modsToml = Launch.resource("META-INF/neoforge.mods.toml");
        Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(modsToml);
        if (!modId.find()) {
            throw new IllegalStateException("neoforge.mods.toml names no modId");
        }
        System.out.println("[neoforge] Minecraft " + FMLLoader.getCurrent().getVersionInfo().mcVersion()
                + ", mod " + modId.group(1));
        List<String> configs = new ArrayList<>();
        Matcher config = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(modsToml);
        while (config.find()) {
            configs.add(config.group(1));
        }
        Launch.applyMixinConfigs("neoforge", configs);
        Class<?> modClass = Launch.annotatedClass("META-INF/neoforge.mods.toml", Mod.class,
                values -> modId.group(1).equals(values.get("value"))
                        && (!values.containsKey("dist") || ((List<?>) values.get("dist")).contains(Dist.CLIENT.name())));
        IEventBus modBus = BusBuilder.builder().build();
        Launch.construct(modClass, new Class<?>[] {IEventBus.class}, modBus);
        System.out.println("[neoforge] constructed " + modClass.getName());
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 3;
        for (int tick = 1; tick <= ticks; tick++) {
            minecraft.runAllTasks();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            System.out.println("[neoforge] client tick " + tick);
        }
    }
}
