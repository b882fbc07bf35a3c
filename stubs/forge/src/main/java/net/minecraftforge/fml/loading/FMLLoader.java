package net.minecraftforge.fml.loading;

/**
 * Stand-in for Forge's FMLLoader: reports the Minecraft version given by the system property
 * minecraft.version.
 */
public final class FMLLoader {
    private FMLLoader() {
    }

    public static VersionInfo versionInfo() {
        String version = System.getProperty("minecraft.version");
        if (version == null) {
            throw new IllegalStateException("FMLLoader stand-in: set -Dminecraft.version");
        }
        return new VersionInfo(version);
    }

    /**
     * Stand-in for Forge's version record; only the Minecraft version is kept.
     */
    public record VersionInfo(String mcVersion) {
    }
}
