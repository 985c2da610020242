package kd.bos.mservice.sdk.util;

/**
 * Stand-in for the framework's sdk module class of the same name.
 */
public class SdkNetAddressUtils {
    public static boolean isPreferIPv6() {
        return Boolean.getBoolean("java.net.preferIPv6Addresses");
    }
}
