package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;

/**
 * Stand-in for Minecraft's potion: its name. It is its own Holder, since Potions' fields hold a
 * Potion up to 1.20.1 and a Holder of one from 1.20.5.
 */
public class Potion implements Holder<Potion> {
    private final String name;

    public Potion(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
