package net.minecraft;

/**
 * Stand-in for Minecraft's client options, intermediary name.
 */
public class class_315 {
    public boolean field_1837 = true;
}
