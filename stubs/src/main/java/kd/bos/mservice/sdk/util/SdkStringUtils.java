package kd.bos.mservice.sdk.util;

/**
 * Stand-in for the framework's sdk module class of the same name.
 */
public class SdkStringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
