package net.minecraft;

/**
 * Stand-in for Minecraft's Item, intermediary name. Gear (tools, weapons, armor) can be enchanted.
 */
public class class_1792 {
    protected boolean isGear() {
        return false;
    }
}
