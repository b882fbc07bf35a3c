package net.minecraft.world;

import net.minecraft.class_1277;

/**
 * Stand-in for Minecraft's SimpleContainer.
 */
public class SimpleContainer extends class_1277 {
    public SimpleContainer(int size) {
        super(size);
    }
}
