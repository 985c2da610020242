/*
 * Deferred remote call that runs only when the interceptor chain hands control to it.
 */
package kd.bos.mservice.rpc.interceptor;

@FunctionalInterface
public interface FeignCall {
    /**
     * 执行调用
     */
    Object call() throws Throwable;
}
