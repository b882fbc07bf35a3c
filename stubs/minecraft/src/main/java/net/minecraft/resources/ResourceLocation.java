package net.minecraft.resources;

import net.minecraft.class_2960;

/**
 * Stand-in for Minecraft's ResourceLocation, under its Mojang and SRG names.
 */
public class ResourceLocation extends class_2960 {
    protected ResourceLocation(String namespace, String path) {
        super(namespace, path);
    }

    /**
     * Not validated here; the game throws on invalid characters.
     */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public String getNamespace() {
        return method_12836();
    }

    public String getPath() {
        return method_12832();
    }

    public String m_135827_() {
        return method_12836();
    }

    public String m_135815_() {
        return method_12832();
    }
}
