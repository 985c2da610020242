package kd.bos.mservice.sdk.instance;

/**
 * Stand-in for the framework's sdk module class of the same name: whether apps are deployed split,
 * each registered under its own name (system property mservice.app.split).
 */
public class KdInstance {
    public static boolean isAppSplit() {
        return Boolean.getBoolean("mservice.app.split");
    }
}
