/*
 * Makes each Feign client proxy route its calls through a new KdFeignInvocationHandler, built from
 * the target and its method handlers.
 */
package kd.bos.mservice.rpc.feign.handler;

import feign.InvocationHandlerFactory;
import feign.Target;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;

public class KdInvocationHandlerFactory implements InvocationHandlerFactory {
    public InvocationHandler create(Target target, Map<Method, InvocationHandlerFactory.MethodHandler> dispatch) {
        return new KdFeignInvocationHandler(target, dispatch);
    }
}
