/*
 * Mixin config plugin that switches a whole mixin package on or off according to the running
 * platform and game version. onLoad reads both values from OmniRuntime once and stores the
 * verdict. shouldApplyMixin then returns that same verdict for every mixin, so a config applies
 * entirely or not at all. The remaining hooks are empty or return null.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class UniversalMixinConfigPlugin
        implements IMixinConfigPlugin {
    /**
     * Defaults to false and is set in onLoad, which runs before shouldApplyMixin is consulted.
     */
    private boolean enabled;

    @Override
    public void onLoad(String mixinPackage) {
        String platform = OmniRuntime.platform();
        String version = OmniRuntime.minecraftVersion();
        this.enabled = UniversalMixinConfigPlugin.matches(mixinPackage, platform, version);
    }

    /**
     * Each platform maps package prefixes to exact version strings. For example, on fabric with
     * version 1.21.1 only packages under fabric1211.mixin match. Forge requires an exact package
     * name for 1.20.1 and a prefix for 1.21.1. Any other platform matches nothing.
     */
    private static boolean matches(String mixinPackage, String platform, String version) {
        if ("forge".equals(platform)
                && "1.20.1".equals(version)) {
            return "org.galderen.jeirewired.mixin".equals(mixinPackage);
        }
        if ("fabric".equals(platform)) {
            return mixinPackage.startsWith("org.galderen.jeirewired.fabric1201.mixin") && "1.20.1".equals(version)
                    || mixinPackage.startsWith("org.galderen.jeirewired.fabric1211.mixin") && "1.21.1".equals(version)
                    || mixinPackage.startsWith("org.galderen.jeirewired.fabric12111.mixin") && "1.21.11".equals(version)
                    || mixinPackage.startsWith("org.galderen.jeirewired.fabric2612.mixin") && "26.1.2".equals(version)
                    || mixinPackage.startsWith("org.galderen.jeirewired.fabric262.mixin") && "26.2".equals(version)
                    || mixinPackage.startsWith("org.galderen.jeirewired.fabric263.mixin") && "26.3".equals(version);
        }
        if ("neoforge".equals(platform)) {
            return mixinPackage.startsWith("org.galderen.jeirewired.neo1211.mixin") && "1.21.1".equals(version)
                    || mixinPackage.startsWith("org.galderen.jeirewired.neo12111.mixin") && "1.21.11".equals(version)
                    || mixinPackage.startsWith("org.galderen.jeirewired.neo2612.mixin") && "26.1.2".equals(version)
                    || mixinPackage.startsWith("org.galderen.jeirewired.neo262.mixin") && "26.2".equals(version)
                    || mixinPackage.startsWith("org.galderen.jeirewired.neo263.mixin") && "26.3".equals(version);
        }
        return "forge".equals(platform)
                && "1.21.1".equals(version)
                && mixinPackage.startsWith("org.galderen.jeirewired.forge1211.mixin");
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return this.enabled;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
