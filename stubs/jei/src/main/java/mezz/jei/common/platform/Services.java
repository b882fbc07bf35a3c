package mezz.jei.common.platform;

import mezz.jei.forge.platform.PlatformHelper;

/**
 * Stand-in for JEI's platform services: the Forge platform helper.
 */
public final class Services {
    public static final IPlatformHelper PLATFORM = new PlatformHelper();

    private Services() {
    }
}
