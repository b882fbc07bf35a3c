package net.minecraft;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;

/**
 * Stand-in for Minecraft's InventoryScreen, intermediary name.
 */
public class class_490 extends Screen {
    public class_490(Player player) {
    }
}
