package net.minecraft.client;

import java.io.File;

import net.minecraft.class_310;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * Stand-in for Minecraft's client: one instance, whose thread (the one that first asks for it) is
 * the client thread. The game folder is the working folder unless a test points it elsewhere.
 */
public class Minecraft extends class_310 {
    private static final Minecraft INSTANCE = new Minecraft();

    public File f_91069_ = new File(".");
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    public final Options f_91066_ = new Options();
    public File gameDirectory = new File(".");
    public ClientLevel level;
    public Screen screen;
    public LocalPlayer player;
    public final Options options = f_91066_;
    public final Gui gui = new Gui();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public void m_91152_(Screen screen) {
        f_91080_ = screen;
    }

    public void m_91395_() {
        method_1592();
    }

    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
    }

    public void stop() {
        m_91395_();
    }
}
