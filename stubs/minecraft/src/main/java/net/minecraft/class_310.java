package net.minecraft;

import net.minecraft.client.Minecraft;
import net.minecraft.util.thread.BlockableEventLoop;

/**
 * Stand-in for Minecraft's client, intermediary name.
 */
public class class_310 extends BlockableEventLoop<Runnable> {
    public static class_310 method_1551() {
        return Minecraft.getInstance();
    }
}
