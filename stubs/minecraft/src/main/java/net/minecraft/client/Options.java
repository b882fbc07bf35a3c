package net.minecraft.client;

import net.minecraft.class_315;

/**
 * Stand-in for Minecraft's client options.
 */
public class Options extends class_315 {
    public boolean f_92126_ = true;
    public boolean pauseOnLostFocus = true;
}
