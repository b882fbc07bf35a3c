/*
 * Decides once, in onLoad, whether every mixin in this config applies, by matching the mixin
 * package against the platform and Minecraft version reported by OmniRuntime. shouldApplyMixin
 * returns that same flag for each mixin. The other hooks do nothing and add no targets or mixins.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class UniversalMixinConfigPlugin implements IMixinConfigPlugin {
    /**
     * Stays false until onLoad runs, so no mixin applies before then.
     */
    private boolean enabled;

    @Override
    public void onLoad(String mixinPackage) {
        String platform = OmniRuntime.platform();
        String version = OmniRuntime.minecraftVersion();
        this.enabled = matches(mixinPackage, platform, version);
    }

    /**
     * Forge on 1.20.1 needs the exact package name, while the other cases test a prefix. For
     * example, "fabric", "1.21.1" and "org.galderen.jeirewired.fabric1211.mixin.client" match
     * through the second Fabric clause. Any other platform reaches the final Forge 1.21.1 check.
     */
    private static boolean matches(String mixinPackage, String platform, String version) {
        if ("forge".equals(platform)
            && "1.20.1".equals(version)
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
        return "forge".equals(platform)
            && "1.21.1".equals(version)
            && mixinPackage.startsWith("org.galderen.jeirewired.forge1211.mixin");
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return this.enabled;
    }

    @Override
    public String getRefMapperConfig() {
        // Null keeps the refmap from the config file.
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
