package net.minecraft.client;

/**
 * Stand-in for Minecraft's client options.
 */
public class Options {
    public boolean f_92126_ = true;
    public boolean pauseOnLostFocus = true;
}
