/*
 * Turns a whole mixin config on or off at load time by matching its mixin package against the
 * loader platform and game version reported by OmniRuntime. shouldApplyMixin then gives that
 * single answer for every mixin in the config. The remaining plugin hooks do nothing or return
 * null.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class UniversalMixinConfigPlugin implements IMixinConfigPlugin {
    /**
     * Set once in onLoad and read for every mixin the config asks about.
     */
    private boolean enabled;

    @Override
    public void onLoad(String mixinPackage) {
        String platform = OmniRuntime.platform();
        String version = OmniRuntime.minecraftVersion();
        enabled = matches(mixinPackage, platform, version);
    }

    private static boolean matches(String mixinPackage, String platform, String version) {
        // Forge 1.20.1 needs the package to match exactly, while every other branch uses prefix
        // matching.
        if ("forge".equals(platform) && "1.20.1".equals(version)) return "org.galderen.jeirewired.mixin".equals(mixinPackage);
        // Each Fabric package prefix pairs with exactly one version. A package under
        // fabric1211.mixin applies on 1.21.1 but not on 1.21.11, and fabric12111.mixin does not
        // start with fabric1211.mixin.
        if ("fabric".equals(platform)) return (mixinPackage.startsWith("org.galderen.jeirewired.fabric1201.mixin") && "1.20.1".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.fabric1211.mixin") && "1.21.1".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.fabric12111.mixin") && "1.21.11".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.fabric2612.mixin") && "26.1.2".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.fabric262.mixin") && "26.2".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.fabric263.mixin") && "26.3".equals(version));
        // NeoForge follows the same prefix-to-version pairing as Fabric, across five versions.
        if ("neoforge".equals(platform)) return (mixinPackage.startsWith("org.galderen.jeirewired.neo1211.mixin") && "1.21.1".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.neo12111.mixin") && "1.21.11".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.neo2612.mixin") && "26.1.2".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.neo262.mixin") && "26.2".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.neo263.mixin") && "26.3".equals(version));
        // The only remaining enabled case is Forge 1.21.1. Any other platform and version pair
        // disables the config.
        return "forge".equals(platform) && "1.21.1".equals(version) && mixinPackage.startsWith("org.galderen.jeirewired.forge1211.mixin");
    }

    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return enabled; }
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Returning null adds no mixins beyond those listed in the config file.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
