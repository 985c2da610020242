/*
 * Handles every call made on a Feign client proxy. Object methods are answered locally. Every
 * other call is wrapped in a CommonRpcParam, tagged as an openFeign GET or POST, and passed
 * through the consumer interceptor chain, which runs the Feign method handler from the dispatch
 * map. FeignDispatchService calls reuse the CommonRpcParam they already carry, and each param is
 * also stored in InnerThreadTruck.
 */
package kd.bos.mservice.rpc.feign.handler;

import feign.InvocationHandlerFactory;
import feign.Target;
import feign.Util;
import feign.codec.EncodeException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.context.KdExternalContext;
import kd.bos.mservice.rpc.feign.interceptor.FeignRequestInterceptor;
import kd.bos.mservice.rpc.interceptor.InterceptorChainProvider;
import kd.bos.mservice.sdk.instance.KdInstance;
import kd.bos.mservice.sdk.thread.InnerThreadTruck;
import kd.bos.mservice.sdk.util.SdkStringUtils;

import org.springframework.http.HttpMethod;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public class KdFeignInvocationHandler implements InvocationHandler {
    private static String FEIGN_DISPATCH_SERVICE_INTERFACE = "kd.bos.mservice.rpc.feign.FeignDispatchService";
    private final Target target;
    /**
     * Maps each proxied interface method to the Feign handler that sends it; invoke looks the
     * handler up on each call.
     */
    private final Map<Method, InvocationHandlerFactory.MethodHandler> dispatch;

    KdFeignInvocationHandler(Target target, Map<Method, InvocationHandlerFactory.MethodHandler> dispatch) {
        this.target = Util.checkNotNull(target, "target");
        this.dispatch = Util.checkNotNull(dispatch, "dispatch for %s", target);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("equals".equals(method.getName())) {
            try {
                // The other object counts as equal only if it is a proxy whose handler equals this
                // one. getInvocationHandler throws IllegalArgumentException for a non-proxy, and
                // that case returns false.
                Object otherHandler = args.length > 0 && args[0] != null ? Proxy.getInvocationHandler(args[0]) : null;
                return this.equals(otherHandler);
            } catch (IllegalArgumentException e) {
                return false;
            }
        } else if ("hashCode".equals(method.getName())) {
            return this.hashCode();
        } else if ("toString".equals(method.getName())) {
            return this.toString();
        } else {
            CommonRpcParam commonRpcParam = createCommonRpcParam(method, args);
            Object finalArgs[];
            // Dispatch-service calls are always POST and keep their original arguments, which
            // already contain the CommonRpcParam.
            if (isDispatchServiceRequest(method)) {
                commonRpcParam.getAttachments().put("rpcType", "openFeign");
                commonRpcParam.getAttachments().put("rpcRequestMethod", HttpMethod.POST.name());
                finalArgs = args;
            } else if(isGetRequest(method)) {
                commonRpcParam.getAttachments().put("rpcType", "openFeign");
                commonRpcParam.getAttachments().put("rpcRequestMethod", HttpMethod.GET.name());
                finalArgs = args;
            } else {
                // When isKdConvertUrlEnable holds for the target type, the whole CommonRpcParam
                // becomes the only argument; the no-op callback discards anything the check
                // reports.
                commonRpcParam.getAttachments().put("rpcType", "openFeign");
                commonRpcParam.getAttachments().put("rpcRequestMethod", HttpMethod.POST.name());
                // 不经转换地址的调用使用原参数
                finalArgs = FeignRequestInterceptor.isKdConvertUrlEnable(target.type(), (k, v) -> { })
                        ? new Object[] { commonRpcParam } : args;
            }

            // The Feign call runs only when the consumer chain invokes this callback with the
            // prepared finalArgs.
            try {
                return InterceptorChainProvider.getConsumerChain().handle(commonRpcParam,
                        () -> dispatch.get(method).invoke(finalArgs));
            } catch (EncodeException e) {
                // feign 将编码器抛出的 RpcException 包装为 EncodeException
                throw e.getCause() instanceof RpcException ? e.getCause() : e;
            }
        }
    }

    private boolean isDispatchServiceRequest(Method method) {
        if (FEIGN_DISPATCH_SERVICE_INTERFACE.equals(method.getDeclaringClass().getName())) {
            return true;
        }
        return false;
    }

    private boolean isGetRequest(Method method) {
        if(method.getAnnotation(PostMapping.class)!=null){
            return false;
        }

        if(method.getAnnotation(GetMapping.class)!=null){
            return true;
        }

        RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);
        if(requestMapping != null){
            RequestMethod[] methods = requestMapping.method();
            if(methods.length > 0){
                RequestMethod firstMethod = methods[0];

                if(RequestMethod.GET.equals(firstMethod)){
                    return true;
                }

                if(RequestMethod.POST.equals(firstMethod)){
                    return false;
                }
            }
        }

        // 默认返回false,即使用post请求
        return false;
    }

    /**
     * For dispatch calls, args[1] must be a CommonRpcParam; a shorter array or another type throws
     * at runtime.
     */
    private CommonRpcParam createCommonRpcParam(Method method, Object[] args) {
        CommonRpcParam commonRpcParam;
        if (isDispatchServiceRequest(method)) {
            commonRpcParam = (CommonRpcParam) args[1];
        } else {
            commonRpcParam = new CommonRpcParam();
            commonRpcParam.setAppId(getAppId());
            commonRpcParam.setParamsType(method.getParameterTypes());
            commonRpcParam.setParams(args);
            commonRpcParam.setInterfaceName(method.getDeclaringClass().getSimpleName());
            commonRpcParam.setMethodName(method.getName());
            // If no external context exists yet, one is created with null values, so the param
            // always gets a context from get.
            if (KdExternalContext.get() == null) {
                KdExternalContext.create(null, null, null);
            }
            commonRpcParam.setBaseContext(KdExternalContext.get());
        }
        // The param is stored under the key commonRpcParam on both paths, so later code on this
        // thread can read it.
        InnerThreadTruck.put("commonRpcParam", commonRpcParam);
        return commonRpcParam;
    }

    /**
     * With app-name registration, the target name is recorded and returned unchanged. Without app
     * splitting, the method returns null. Otherwise a recorded request app id wins, the target
     * name is the fallback, and the result is lower-cased. For example, target OrderApp with no
     * recorded id returns orderapp.
     */
    private String getAppId() {
        // 如果当前实例注册时使用了appName
        if (RegisterAppNameUtils.isRegisterWithAppName()) {
            String appId = target.name();
            RegisterAppNameUtils.setRequestAppID(appId);
            return appId;
        }

        // 不拆分时不指定appId
        if (!KdInstance.isAppSplit()) {
            return null;
        }

        String appId = RegisterAppNameUtils.getRequestAppID();
        if (SdkStringUtils.isEmpty(appId)) {
            appId = target.name();
            RegisterAppNameUtils.setRequestAppID(appId);
        }
        return appId.toLowerCase();
    }

    /**
     * Equality and hashCode depend only on target, so two handlers for equal targets make their
     * proxies compare equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof KdFeignInvocationHandler) {
            KdFeignInvocationHandler other = (KdFeignInvocationHandler) obj;
            return this.target.equals(other.target);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return this.target.hashCode();
    }

    public String toString() {
        return this.target.toString();
    }
}
