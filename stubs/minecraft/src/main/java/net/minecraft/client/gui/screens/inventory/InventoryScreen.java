package net.minecraft.client.gui.screens.inventory;

import net.minecraft.class_490;
import net.minecraft.world.entity.player.Player;

/**
 * Stand-in for Minecraft's InventoryScreen.
 */
public class InventoryScreen extends class_490 {
    /**
     * The player is ignored.
     */
    public InventoryScreen(Player player) {
        super(player);
    }
}
