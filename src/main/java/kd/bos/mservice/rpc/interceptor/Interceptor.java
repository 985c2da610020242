/*
 * One interception step that receives the call's parameters and decides how the deferred call
 * runs.
 */
package kd.bos.mservice.rpc.interceptor;

import kd.bos.mservice.common.rpc.param.CommonRpcParam;

@FunctionalInterface
public interface Interceptor {
    Object handle(CommonRpcParam commonRpcParam, FeignCall feignCall) throws Throwable;
}
