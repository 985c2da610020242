/*
 * Discovers service implementations with java.util.ServiceLoader and returns those whose
 * @Intercept group equals the requested role, sorted by ascending order. Each discovered instance
 * is wrapped with its order and group and inserted into a sorted list. That list is then filtered
 * by role. Any exception during loading is logged and yields an empty list, so callers build a
 * chain with no interceptors.
 */
package kd.bos.mservice.rpc.interceptor.spi;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SpiLoader {

    private static final Logger log = LoggerFactory.getLogger(SpiLoader.class);

    public static <T> List<T> loadPrototypeInstanceListSorted(Class<T> clazz, String role) {
        try {
            ServiceLoader<T> serviceLoader = ServiceLoader.load(clazz);
            List<SpiOrderWrapper<T>> orderWrappers = new ArrayList<>();
            // Each iteration instantiates a provider. A provider that fails to load throws, and
            // that aborts the whole list.
            for (T spi : serviceLoader) {
                int order = SpiResolver.resolveOrder(spi);
                String group = SpiResolver.resolveGroup(spi);
                SpiResolver.insertSorted(orderWrappers, spi, order, group);
                log.info("[SpiLoader interceptor] Found {} SPI: {} with order {} and group {}",
                        clazz.getSimpleName(), spi.getClass().getCanonicalName(), order, group);
            }

            // Remove unwanted role instance.
            List<T> list = new ArrayList<>(orderWrappers.size());
            // Filtering happens after sorting, so the relative order of the kept instances is
            // unchanged.
            for (int i = 0; i < orderWrappers.size(); i++) {
                if (isThisRole(role, orderWrappers.get(i).group)) {
                    list.add(orderWrappers.get(i).spi);
                }
            }
            return list;
        } catch (Exception t) {
            log.error("[SpiLoader interceptor] ERROR: loadPrototypeInstanceListSorted failed", t);
            return new ArrayList<>();
        }
    }

    private static boolean isThisRole(String role, String group) {
        // Exact, case-sensitive match. Classes without @Intercept have a null group and never
        // match any role.
        return role.equals(group);
    }

    private static class SpiResolver {
        private static <T> void insertSorted(List<SpiOrderWrapper<T>> list, T spi, int order, String group) {
            // Finds the first entry with a strictly greater order and inserts before it, so equal
            // orders keep discovery order. For example, inserting order 5 into orders [0, 5, 7]
            // gives idx 2, which is after the existing 5.
            int idx = 0;
            for (; idx < list.size(); idx++) {
                if (list.get(idx).getOrder() > order) {
                    break;
                }
            }
            list.add(idx, new SpiOrderWrapper(order, group, spi));
        }

        private static <T> int resolveOrder(T spi) {
            // Only the class-level annotation is checked. Without it, the instance sorts last with
            // Integer.MAX_VALUE.
            if (!spi.getClass().isAnnotationPresent(Intercept.class)) {
                return Intercept.LOWEST_PRECEDENCE;
            }
            return spi.getClass().getAnnotation(Intercept.class).order();
        }

        private static <T> String resolveGroup(T spi) {
            if (!spi.getClass().isAnnotationPresent(Intercept.class)) {
                // A missing annotation yields null, which excludes the instance from every role.
                return null;
            }
            return spi.getClass().getAnnotation(Intercept.class).group();
        }
    }

    private static class SpiOrderWrapper<T> {
        private final int order;
        private final String group;
        private final T spi;

        SpiOrderWrapper(int order, String group, T spi) {
            this.order = order;
            this.group = group;
            this.spi = spi;
        }

        int getOrder() {
            return order;
        }

        String getGroup() {
            return group;
        }

        T getSpi() {
            return spi;
        }
    }
}
