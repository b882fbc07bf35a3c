/*
 * Makes one decision per mixin config. onLoad reads the platform and Minecraft version from
 * OmniRuntime and checks the config's mixin package against a fixed table. shouldApplyMixin then
 * returns that answer for every mixin, whatever its target. The remaining hooks do nothing, add no
 * mixins and give no refmap override.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Enables a mixin package only when it matches the current platform and Minecraft version.
 */
public final class UniversalMixinConfigPlugin implements IMixinConfigPlugin {
    /**
     * Set in onLoad; until then it is false, so every mixin is rejected.
     */
    private boolean enabled;

    @Override
    public void onLoad(String mixinPackage) {
        String platform = OmniRuntime.platform();
        String version = OmniRuntime.minecraftVersion();
        enabled = matches(mixinPackage, platform, version);
    }

    /**
     * Forge 1.20.1 needs the exact package name, while the other entries are prefix checks that
     * also accept subpackages. For example, on "fabric" with "1.21.1",
     * "org.galderen.jeirewired.fabric1211.mixin.client" matches and a fabric1201 package does not.
     */
    private static boolean matches(String mixinPackage, String platform, String version) {
        if ("forge".equals(platform) && "1.20.1".equals(version)) {
            return "org.galderen.jeirewired.mixin".equals(mixinPackage);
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
        // Every other platform/version pair lands here, including Forge with a version other than
        // 1.20.1, and only Forge 1.21.1 with a forge1211 package passes.
        return "forge".equals(platform)
                && "1.21.1".equals(version)
                && mixinPackage.startsWith("org.galderen.jeirewired.forge1211.mixin");
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return enabled;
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
