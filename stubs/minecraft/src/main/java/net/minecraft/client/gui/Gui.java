package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

/**
 * Stand-in for Minecraft's Gui, which holds the open screen from Minecraft 26.2 on.
 */
public class Gui {
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
