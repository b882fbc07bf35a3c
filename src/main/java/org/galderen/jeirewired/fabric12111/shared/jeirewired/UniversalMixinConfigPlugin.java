/*
 * Decides, once per mixin config, whether all of that config's mixins are applied, by matching the
 * config's package against the platform and game version reported by OmniRuntime. onLoad stores
 * the answer and shouldApplyMixin returns it for every mixin. This lets one build carry mixin
 * packages for several versions while only the matching package takes effect.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class UniversalMixinConfigPlugin implements IMixinConfigPlugin {
    private boolean enabled;

    @Override
    public void onLoad(String mixinPackage) {
        String platform = OmniRuntime.platform();
        String version = OmniRuntime.minecraftVersion();
        enabled = matches(mixinPackage, platform, version);
    }

    /**
     * Forge 1.20.1 needs the exact base mixin package, and Fabric and NeoForge need a package
     * starting with that version's prefix. Forge 1.21.1 uses its own prefix, and every other
     * platform or version gets false.
     */
    private static boolean matches(String mixinPackage, String platform, String version) {
        if ("forge".equals(platform) && "1.20.1".equals(version)) {
            return "org.galderen.jeirewired.mixin".equals(mixinPackage);
        }
        if ("fabric".equals(platform)) {
            // Each && pair binds before the ||. Every prefix ends in .mixin, so on 1.21.11 the
            // package fabric12111.mixin does not match the 1.21.1 prefix fabric1211.mixin: after
            // fabric1211 comes '1', not '.'.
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
        return "forge".equals(platform) && "1.21.1".equals(version)
                && mixinPackage.startsWith("org.galderen.jeirewired.forge1211.mixin");
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Target and mixin names are ignored, so the whole package is either applied or skipped
        // together.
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
