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
 * With -Dminecraft.client=false no game runs (the command-line benchmarks): there is no instance
 * and so no client thread, as before the real game starts.
 */
public class Minecraft extends class_310 {
    private static final Minecraft INSTANCE = Boolean.parseBoolean(System.getProperty("minecraft.client", "true")) ? new Minecraft() : null;

    public File f_91069_ = new File(".");
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    public final Options f_91066_ = new Options();
    public File gameDirectory = new File(".");
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final Gui gui = new Gui(this);
    public final Options options = f_91066_;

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

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public void setScreenAndShow(Screen screen) {
        setScreen(screen);
    }

    public void stop() {
        m_91395_();
    }
}
