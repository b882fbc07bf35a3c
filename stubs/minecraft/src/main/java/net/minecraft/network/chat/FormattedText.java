package net.minecraft.network.chat;

import net.minecraft.class_5348;

/**
 * Stand-in for Minecraft's FormattedText.
 */
public interface FormattedText extends class_5348 {
    static FormattedText of(String text) {
        return () -> text;
    }
}
