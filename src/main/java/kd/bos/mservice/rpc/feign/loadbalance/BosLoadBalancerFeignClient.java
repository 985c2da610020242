/*
 * Sends Feign requests, and rewrites the target host only when the current thread carries the
 * conversion mark set by FeignRequestInterceptor. Unmarked requests go straight to the parent
 * load-balancing client. Marked requests have their host replaced by an explicit request host or a
 * resolved application name. They are then sent through the raw delegate when an explicit host
 * exists, or through the load balancer otherwise, with one retry after connection failures.
 * Timeout and unavailable errors are rethrown with standardized messages, and the mark is removed
 * from the thread after every call on both paths.
 */
package kd.bos.mservice.rpc.feign.loadbalance;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.locks.LockSupport;

import kd.bos.mservice.common.exception.RpcErrorInfo;
import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.common.rpc.FeignRequsetParam;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.rpc.exception.ExceptionStandardHandler;
import kd.bos.mservice.sdk.thread.InnerThreadTruck;
import kd.bos.mservice.sdk.util.SdkNetAddressUtils;
import kd.bos.mservice.sdk.util.SdkStringUtils;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.cloud.openfeign.loadbalancer.FeignBlockingLoadBalancerClient;

public class BosLoadBalancerFeignClient extends FeignBlockingLoadBalancerClient {

    private static final Logger log = LoggerFactory.getLogger(BosLoadBalancerFeignClient.class);

    /**
     * Looked up once at class load; if the field is missing, class initialization fails with
     * RpcException.
     */
    private static final Field urlField;

    static {
        try {
            urlField = Request.class.getDeclaredField("url");
        } catch (NoSuchFieldException e) {
            log.error("OpenFeign rpc exception when get field Feign.Request.url" + e.getMessage(), e);
            throw new RpcException("OpenFeign rpc exception when get field Feign.Request.url" + e.getMessage(), e);
        }
    }

    public BosLoadBalancerFeignClient(Client delegate, LoadBalancerClient loadBalancerClient,
        LoadBalancerClientFactory loadBalancerClientFactory) {
        super(delegate, loadBalancerClient, loadBalancerClientFactory);
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        // Only the exact string "true" triggers rewriting; a missing mark means a direct call.
        if (!"true".equals(InnerThreadTruck.get("kdConvertAppIdToAppNameEnable"))) {
            try {
                // 直连调用
                return super.execute(request, options);
            } finally {
                InnerThreadTruck.remove("kdConvertAppIdToAppNameEnable");
            }
        }

        // Resolved outside the try below, so exceptions from resolution propagate unwrapped.
        String appName = getAppName();
        try {
            // 将请求地址中的主机名替换为目标应用名
            URI asUri = URI.create(request.url());
            String clientName = asUri.getHost();
            if (!SdkStringUtils.isEmpty(clientName) && !clientName.equals(appName)) {
                urlField.setAccessible(true);
                urlField.set(request, request.url().replaceFirst(clientName, appName));
            }
        } catch (Exception e) {
            log.error("OpenFeign rpc exception ," + "Server:" + appName + ",errMessage:" + e.getMessage(), e);
            throw new RpcException("OpenFeign rpc exception," + "Server:" + appName + ",errMessage:" + e.getMessage(),
                e);
        }
        try {
            String host = RegisterAppNameUtils.getRequestHost();
            try {
                if (SdkStringUtils.isNotEmpty(host)) {
                    // With an explicit host, the load balancer is bypassed and the rewritten
                    // address is called directly.
                    return super.getDelegate().execute(request, options);
                }
                return super.execute(request, options);
            } catch (HttpHostConnectException | NoHttpResponseException e) {
                // 远程连接异常，IP地址无效或者连接超时等
                if (e instanceof HttpHostConnectException) {
                    log.warn(host + " is not available and will retry anotherserver", e);
                } else if (e instanceof NoHttpResponseException) {
                    log.warn("NoHttpResponseException and will try again ", e);
                    // Pauses 5 × 10000 × 1000 = 50,000,000 ns (50 ms) before retrying.
                    LockSupport.parkNanos(5 * 10000 * 1000);
                }
                if (SdkStringUtils.isNotEmpty(host)) {
                    return super.getDelegate().execute(request, options);
                }
                return super.execute(request, options);
            }
        } catch (Exception e) {
            // handleException throws for timeout and unavailable errors, so the log and rethrow
            // below run only for other exceptions.
            handleException(request, e);
            log.error("OpenFeign rpc exception ," + "Server:" + appName + ",errMessage:" + e.getMessage(), e);
            throw e;
        } finally {
            InnerThreadTruck.remove("kdConvertAppIdToAppNameEnable");
        }
    }

    /**
     * Priority order: an explicit request host, then the interface name from the Feign parameter
     * when no app ID is set, then the lookup name of the original app ID.
     */
    private String getAppName() {
        String host = RegisterAppNameUtils.getRequestHost();
        if (SdkStringUtils.isNotEmpty(host)) {
            return extractIPv6FromHost(host);
        }
        String appName;
        String appid = RegisterAppNameUtils.getRequestAppID();
        FeignRequsetParam feignRequsetParam = RegisterAppNameUtils.getRequestFeignParam();
        if (appid == null) {
            appName = RegisterAppNameUtils.getRegisterInterfaceName(feignRequsetParam.getInterfaceName());
        } else {
            appName = RegisterAppNameUtils.getLookupAppName(RegisterAppNameUtils.getOriginaRequestAppID());
        }
        return appName;
    }

    /**
     * Brackets an IPv6 host with a port when IPv6 is preferred: "fe80::1:8080" becomes
     * "[fe80::1]:8080". Already-bracketed hosts are returned unchanged.
     */
    private String extractIPv6FromHost(String host) {
        if (!SdkNetAddressUtils.isPreferIPv6()) {
            return host;
        }
        if (host.startsWith("[") && host.contains("]")) {
            return host;
        }
        int lastColonIndex = host.lastIndexOf(':');
        String addressPart = host.substring(0, lastColonIndex);
        String portPart = host.substring(lastColonIndex + 1);
        return "[" + addressPart + "]:" + portPart;
    }

    /**
     * Builds an error summary from the exception's fields and logs the standardized message. It
     * then throws a new exception carrying only that message, without the original as cause; other
     * exception types return silently.
     */
    private void handleException(Request request, Exception e) {
        if (e instanceof RpcException.RpcTimeoutException) {
            RpcErrorInfo rpcErrorInfo = new RpcErrorInfo();
            rpcErrorInfo.setErrorCode(((RpcException.RpcTimeoutException)e).getErrorCode());
            rpcErrorInfo.setCostTime(((RpcException.RpcTimeoutException)e).getCostTime());
            rpcErrorInfo.setTimeout(((RpcException.RpcTimeoutException)e).getTimeout());
            rpcErrorInfo.setRemoteIp(((RpcException.RpcTimeoutException)e).getRemoteIp());
            String errorMessage = ExceptionStandardHandler.getFeignStandardErrorMessage(request, rpcErrorInfo);
            ((RpcException.RpcTimeoutException)e).setErrorMessage(errorMessage);
            log.error(errorMessage, e);
            throw new RpcException.RpcTimeoutException(errorMessage);
        }
        if (e instanceof RpcException.RpcServiceUnavailableException) {
            RpcErrorInfo rpcErrorInfo = new RpcErrorInfo();
            rpcErrorInfo.setErrorCode(((RpcException.RpcServiceUnavailableException)e).getErrorCode());
            String errorMessage = ExceptionStandardHandler.getFeignStandardErrorMessage(request, rpcErrorInfo);
            log.error(errorMessage, e);
            throw new RpcException.RpcServiceUnavailableException(errorMessage);
        }
    }

}
