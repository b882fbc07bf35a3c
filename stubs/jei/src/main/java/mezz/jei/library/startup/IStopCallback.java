package mezz.jei.library.startup;

/**
 * Stand-in for JEI's callback run when its runtime stops.
 */
public interface IStopCallback {
    void onRuntimeStopped();
}
