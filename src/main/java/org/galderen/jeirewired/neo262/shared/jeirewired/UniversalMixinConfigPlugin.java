/*
 * Mixin config plugin that turns a whole mixin package on or off according to the platform and
 * Minecraft version reported by OmniRuntime. onLoad makes the decision once per config, and
 * shouldApplyMixin returns it for every mixin, ignoring target and mixin names. The other hooks do
 * nothing or return null, so the plugin adds no refmap and no extra mixins.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class UniversalMixinConfigPlugin implements IMixinConfigPlugin {
    /**
     * False until onLoad has run.
     */
    private boolean enabled;

    @Override
    public void onLoad(final String mixinPackage) {
        final var platform = OmniRuntime.platform();
        final var minecraftVersion = OmniRuntime.minecraftVersion();
        this.enabled = matches(mixinPackage, platform, minecraftVersion);
    }

    /**
     * Forge 1.20.1 needs the exact package "org.galderen.jeirewired.mixin", while the other cases
     * match by prefix, one package per platform and version; e.g. neoforge with "26.2" enables
     * only packages under "org.galderen.jeirewired.neo262.mixin". Every other combination yields
     * false.
     */
    private static boolean matches(final String pkg, final String platform, final String version) {
        if ("forge".equals(platform) && "1.20.1".equals(version) && "org.galderen.jeirewired.mixin".equals(pkg)) {
            return true;
        }
        if ("fabric".equals(platform)) {
            return (pkg.startsWith("org.galderen.jeirewired.fabric1201.mixin") && "1.20.1".equals(version))
                    || (pkg.startsWith("org.galderen.jeirewired.fabric1211.mixin") && "1.21.1".equals(version))
                    || (pkg.startsWith("org.galderen.jeirewired.fabric12111.mixin") && "1.21.11".equals(version))
                    || (pkg.startsWith("org.galderen.jeirewired.fabric2612.mixin") && "26.1.2".equals(version))
                    || (pkg.startsWith("org.galderen.jeirewired.fabric262.mixin") && "26.2".equals(version))
                    || (pkg.startsWith("org.galderen.jeirewired.fabric263.mixin") && "26.3".equals(version));
        }
        if ("neoforge".equals(platform)) {
            return (pkg.startsWith("org.galderen.jeirewired.neo1211.mixin") && "1.21.1".equals(version))
                    || (pkg.startsWith("org.galderen.jeirewired.neo12111.mixin") && "1.21.11".equals(version))
                    || (pkg.startsWith("org.galderen.jeirewired.neo2612.mixin") && "26.1.2".equals(version))
                    || (pkg.startsWith("org.galderen.jeirewired.neo262.mixin") && "26.2".equals(version))
                    || (pkg.startsWith("org.galderen.jeirewired.neo263.mixin") && "26.3".equals(version));
        }
        // Forge with a version other than 1.20.1, or 1.20.1 with a different package, ends up
        // here.
        return "forge".equals(platform)
                && "1.21.1".equals(version)
                && pkg.startsWith("org.galderen.jeirewired.forge1211.mixin");
    }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        return enabled;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {
    }
}
