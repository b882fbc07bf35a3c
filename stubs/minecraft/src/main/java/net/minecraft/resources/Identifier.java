package net.minecraft.resources;

/**
 * Stand-in for Minecraft's Identifier, the name of ResourceLocation from 1.21.11 on.
 */
public class Identifier extends ResourceLocation {
    protected Identifier(String namespace, String path) {
        super(namespace, path);
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }
}
