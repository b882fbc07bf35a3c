package mezz.jei.common.platform;

/**
 * Stand-in for JEI's platform item stack helper.
 */
public interface IPlatformItemStackHelper {
}
