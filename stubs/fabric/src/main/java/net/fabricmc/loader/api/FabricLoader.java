package net.fabricmc.loader.api;

import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Stand-in for Fabric Loader: knows one mod, "minecraft", whose version is the system property
 * minecraft.version.
 */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return id -> {
            String version = System.getProperty("minecraft.version");
            if (!"minecraft".equals(id) || version == null) {
                return Optional.empty();
            }
            ModMetadata metadata = () -> () -> version;
            return Optional.of(() -> metadata);
        };
    }

    Optional<ModContainer> getModContainer(String id);
}
