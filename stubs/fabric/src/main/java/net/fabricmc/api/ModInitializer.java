package net.fabricmc.api;

/**
 * Stand-in for Fabric's "main" entrypoint type.
 */
public interface ModInitializer {
    void onInitialize();
}
