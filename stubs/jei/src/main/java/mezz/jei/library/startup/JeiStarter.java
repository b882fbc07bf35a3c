package mezz.jei.library.startup;

/**
 * Stand-in for JEI's JeiStarter.
 */
public final class JeiStarter {
}
