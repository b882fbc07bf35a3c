/*
 * Decides once per mixin config whether all of its mixins apply, by matching the config's package
 * against the running platform and Minecraft version reported by OmniRuntime. onLoad stores the
 * verdict and shouldApplyMixin returns it for every mixin, so a config is applied whole or not at
 * all.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Platform-scoped mixin plugin for the unified multiloader jar.
 *
 * Mixins of a config only apply when its package matches the running
 * platform and Minecraft version.
 */
public final class UniversalMixinConfigPlugin implements IMixinConfigPlugin {

    /**
     * Shared by every mixin in the config; it stays false until onLoad runs.
     */
    private boolean enabled;

    @Override
    public void onLoad(String mixinPackage) {
        String platform = OmniRuntime.platform();
        String mc = OmniRuntime.minecraftVersion();
        this.enabled = matches(mixinPackage, platform, mc);
    }

    /**
     * Forge on 1.20.1 needs the exact package, while every other pairing checks a package prefix.
     * For example, neoforge on 26.1.2 accepts org.galderen.jeirewired.neo2612.mixin but rejects
     * the same package on 26.2. An unknown platform matches nothing.
     */
    private static boolean matches(String mixinPackage, String platform, String mc) {
        if ("forge".equals(platform) && "1.20.1".equals(mc)) {
            return "org.galderen.jeirewired.mixin".equals(mixinPackage);
        }
        if ("fabric".equals(platform)) {
            return (mixinPackage.startsWith("org.galderen.jeirewired.fabric1201.mixin") && "1.20.1".equals(mc))
                || (mixinPackage.startsWith("org.galderen.jeirewired.fabric1211.mixin") && "1.21.1".equals(mc))
                || (mixinPackage.startsWith("org.galderen.jeirewired.fabric12111.mixin") && "1.21.11".equals(mc))
                || (mixinPackage.startsWith("org.galderen.jeirewired.fabric2612.mixin") && "26.1.2".equals(mc))
                || (mixinPackage.startsWith("org.galderen.jeirewired.fabric262.mixin") && "26.2".equals(mc))
                || (mixinPackage.startsWith("org.galderen.jeirewired.fabric263.mixin") && "26.3".equals(mc));
        }
        if ("neoforge".equals(platform)) {
            return (mixinPackage.startsWith("org.galderen.jeirewired.neo1211.mixin") && "1.21.1".equals(mc))
                || (mixinPackage.startsWith("org.galderen.jeirewired.neo12111.mixin") && "1.21.11".equals(mc))
                || (mixinPackage.startsWith("org.galderen.jeirewired.neo2612.mixin") && "26.1.2".equals(mc))
                || (mixinPackage.startsWith("org.galderen.jeirewired.neo262.mixin") && "26.2".equals(mc))
                || (mixinPackage.startsWith("org.galderen.jeirewired.neo263.mixin") && "26.3".equals(mc));
        }
        // Reached for forge on any version other than 1.20.1, and for any other platform name,
        // which this check rejects.
        return "forge".equals(platform)
            && "1.21.1".equals(mc)
            && mixinPackage.startsWith("org.galderen.jeirewired.forge1211.mixin");
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The target and mixin names are ignored; only the config-wide flag counts.
        return this.enabled;
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null leaves the refmap to Mixin's default handling.
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those the config lists.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
