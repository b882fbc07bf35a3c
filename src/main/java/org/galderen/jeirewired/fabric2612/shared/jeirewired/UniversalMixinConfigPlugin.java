/*
 * Mixin config plugin that switches a whole mixin config on or off for the running platform and
 * Minecraft version. onLoad computes the flag once from the config's mixin package, and
 * shouldApplyMixin then returns that same flag for every mixin in the config, whatever its target.
 * The remaining hooks do nothing or return null.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class UniversalMixinConfigPlugin implements IMixinConfigPlugin {
    /**
     * This stays false until onLoad runs, so nothing applies before then.
     */
    private boolean enabled;

    @Override
    public void onLoad(String mixinPackage) {
        String platform = OmniRuntime.platform();
        String version = OmniRuntime.minecraftVersion();
        this.enabled = matches(mixinPackage, platform, version);
    }

    /**
     * Every branch needs platform, version and package to agree. Example: fabric, "26.1.2" and a
     * package starting with org.galderen.jeirewired.fabric2612.mixin gives true, while the same
     * package under "26.2" gives false. Forge 1.20.1 needs an exact package match, and the other
     * cases use a prefix match.
     */
    private static boolean matches(String mixinPackage, String platform, String version) {
        if ("forge".equals(platform) && "1.20.1".equals(version)
                && "org.galderen.jeirewired.mixin".equals(mixinPackage)) {
            return true;
        }
        if ("fabric".equals(platform)) {
            return (mixinPackage.startsWith("org.galderen.jeirewired.fabric1201.mixin") && "1.20.1".equals(version))
                    || (mixinPackage.startsWith("org.galderen.jeirewired.fabric1211.mixin") && "1.21.1".equals(version))
                    || (mixinPackage.startsWith("org.galderen.jeirewired.fabric12111.mixin") && "1.21.11".equals(version))
                    || (mixinPackage.startsWith("org.galderen.jeirewired.fabric2612.mixin") && "26.1.2".equals(version))
                    || (mixinPackage.startsWith("org.galderen.jeirewired.fabric262.mixin") && "26.2".equals(version))
                    || (mixinPackage.startsWith("org.galderen.jeirewired.fabric263.mixin") && "26.3".equals(version));
        }
        if ("neoforge".equals(platform)) {
            return (mixinPackage.startsWith("org.galderen.jeirewired.neo1211.mixin") && "1.21.1".equals(version))
                    || (mixinPackage.startsWith("org.galderen.jeirewired.neo12111.mixin") && "1.21.11".equals(version))
                    || (mixinPackage.startsWith("org.galderen.jeirewired.neo2612.mixin") && "26.1.2".equals(version))
                    || (mixinPackage.startsWith("org.galderen.jeirewired.neo262.mixin") && "26.2".equals(version))
                    || (mixinPackage.startsWith("org.galderen.jeirewired.neo263.mixin") && "26.3".equals(version));
        }
        // After the fabric and neoforge branches have returned, the only remaining match is forge
        // 1.21.1. Every other platform or version gives false.
        return "forge".equals(platform)
                && "1.21.1".equals(version)
                && mixinPackage.startsWith("org.galderen.jeirewired.forge1211.mixin");
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The answer is the same for every target and mixin class, so the config applies entirely
        // or not at all.
        return this.enabled;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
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
