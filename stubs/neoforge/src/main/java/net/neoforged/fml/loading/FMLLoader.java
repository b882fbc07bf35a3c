package net.neoforged.fml.loading;

/**
 * Stand-in for NeoForge's FMLLoader, in the form of the newer releases (getCurrent, then
 * getVersionInfo): reports the Minecraft version given by the system property minecraft.version.
 */
public final class FMLLoader {
    private static final FMLLoader CURRENT = new FMLLoader();

    private FMLLoader() {
    }

    public static FMLLoader getCurrent() {
        return CURRENT;
    }

    public VersionInfo getVersionInfo() {
        String version = System.getProperty("minecraft.version");
        if (version == null) {
            throw new IllegalStateException("FMLLoader stand-in: set -Dminecraft.version");
        }
        return new VersionInfo(version);
    }

    /**
     * Stand-in for NeoForge's version record; only the Minecraft version is kept.
     */
    public record VersionInfo(String mcVersion) {
    }
}
