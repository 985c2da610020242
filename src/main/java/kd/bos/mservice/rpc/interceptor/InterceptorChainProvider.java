package kd.bos.mservice.rpc.interceptor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.rpc.interceptor.chain.AbstractLinkedInterceptor;
import kd.bos.mservice.rpc.interceptor.chain.DefaultInterceptorChain;
import kd.bos.mservice.rpc.interceptor.chain.InterceptorChain;
import kd.bos.mservice.rpc.interceptor.spi.SpiLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide the corresponding interceptor chain instance according to the role (consumer or provider)
 */
public class InterceptorChainProvider {

    private static final Logger log = LoggerFactory.getLogger(InterceptorChainProvider.class);

    /**
     * One chain per role, built on first request and then cached. Interceptors loaded later are
     * never added.
     */
    private static final Map<String, InterceptorChain> chainMap = new ConcurrentHashMap<>(2);

    /**
     * Provide the consumer InterceptorChain
     *
     * @return the consumer chain
     */
    public static InterceptorChain getConsumerChain() {
        // computeIfAbsent builds each chain at most once, even when several threads make the first
        // call together.
        return chainMap.computeIfAbsent("consumer", key -> InterceptorChainProvider.newSlotChain("consumer"));
    }

    /**
     * Provide the provider InterceptorChain
     *
     * @return the provider chain
     */
    public static InterceptorChain getProviderChain() {
        return chainMap.computeIfAbsent("provider", key -> InterceptorChainProvider.newSlotChain("provider"));
    }

    private static InterceptorChain newSlotChain(String role) {
        InterceptorChain chain = new DefaultInterceptorChain();

        List<Interceptor> sortedInterceptorList = SpiLoader.loadPrototypeInstanceListSorted(Interceptor.class, role);

        for (Interceptor interceptor : sortedInterceptorList) {
            // Only linked interceptors can hold a successor, so others are skipped with a warning
            // instead of failing the build.
            if (!(interceptor instanceof AbstractLinkedInterceptor)) {
                log.warn("The Interceptor(" + interceptor.getClass().getCanonicalName()
                            + ") is not an instance of AbstractLinkedInterceptor, can't be added into InterceptorChain");
                continue;
            }
            //The interceptor will be added into chain in sorted order
            chain.addLast((AbstractLinkedInterceptor) interceptor);

        }
        return chain;
    }
}
