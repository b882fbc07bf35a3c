package net.minecraftforge.event;

import net.neoforged.bus.api.Event;

/**
 * Stand-in for Forge's tick events: a client tick is posted once in each phase.
 */
public abstract class TickEvent extends Event {
    public final Phase phase;

    protected TickEvent(Phase phase) {
        this.phase = phase;
    }

    public enum Phase {
        START, END
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}
