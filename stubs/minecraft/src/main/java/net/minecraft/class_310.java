package net.minecraft;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.thread.BlockableEventLoop;

/**
 * Stand-in for Minecraft's client, intermediary name.
 */
public class class_310 extends BlockableEventLoop<Runnable> {
    public File field_1697 = new File(".");
    public class_638 field_1687;
    public LocalPlayer field_1724;
    public Screen field_1755;
    public final Options field_1690 = new Options();
    public boolean stopped;

    public static class_310 method_1551() {
        return Minecraft.getInstance();
    }

    /**
     * Just stores it; the game also removes the old screen and sets this up.
     */
    public void method_1507(Screen screen) {
        field_1755 = screen;
    }

    public void method_1592() {
        stopped = true;
    }
}
