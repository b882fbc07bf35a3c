package mezz.jei.library.util;

/**
 * Stand-in for JEI's BrewingRecipeMakerCommon.
 */
public class BrewingRecipeMakerCommon {
}
