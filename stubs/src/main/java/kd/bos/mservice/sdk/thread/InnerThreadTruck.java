package kd.bos.mservice.sdk.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the framework's sdk module class of the same name: a per-thread key/value store.
 */
public class InnerThreadTruck {
    private static final ThreadLocal<Map<String, Object>> TRUCK = ThreadLocal.withInitial(HashMap::new);

    public static void put(String key, Object value) {
        TRUCK.get().put(key, value);
    }

    public static Object get(String key) {
        return TRUCK.get().get(key);
    }

    public static void remove(String key) {
        TRUCK.get().remove(key);
    }
}
