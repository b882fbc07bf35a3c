/*
 * Switches a whole mixin config on or off for the platform and Minecraft version reported by
 * OmniRuntime. onLoad works out the flag once from the config's package, and shouldApplyMixin
 * returns that same flag for every mixin, so onLoad must run first. The other hooks are empty or
 * return null.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class UniversalMixinConfigPlugin implements IMixinConfigPlugin {
    private boolean enabled;
    @Override public void onLoad(String mixinPackage) {
        enabled = matches(mixinPackage, OmniRuntime.platform(), OmniRuntime.minecraftVersion());
    }

    /**
     * The fabric and neoforge branches return directly, so only other platforms, forge included,
     * reach the final line. Forge on 1.20.1 needs the exact package org.galderen.jeirewired.mixin,
     * while the other cases match on package prefix. For example, neoforge on 1.21.1 accepts
     * org.galderen.jeirewired.neo1211.mixin, but the same package on 26.2 gives false.
     */
    private static boolean matches(String mixinPackage, String platform, String version) {
        if ("forge".equals(platform) && "1.20.1".equals(version) && "org.galderen.jeirewired.mixin".equals(mixinPackage)) return true;
        if ("fabric".equals(platform)) return (mixinPackage.startsWith("org.galderen.jeirewired.fabric1201.mixin") && "1.20.1".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.fabric1211.mixin") && "1.21.1".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.fabric12111.mixin") && "1.21.11".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.fabric2612.mixin") && "26.1.2".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.fabric262.mixin") && "26.2".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.fabric263.mixin") && "26.3".equals(version));
        if ("neoforge".equals(platform)) return (mixinPackage.startsWith("org.galderen.jeirewired.neo1211.mixin") && "1.21.1".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.neo12111.mixin") && "1.21.11".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.neo2612.mixin") && "26.1.2".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.neo262.mixin") && "26.2".equals(version))
                || (mixinPackage.startsWith("org.galderen.jeirewired.neo263.mixin") && "26.3".equals(version));
        return "forge".equals(platform) && "1.21.1".equals(version) && mixinPackage.startsWith("org.galderen.jeirewired.forge1211.mixin");
    }

    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return enabled; }
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
