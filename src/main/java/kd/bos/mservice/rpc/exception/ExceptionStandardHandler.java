/*
 * Builds standard RPC error messages. It fills a missing API name and service display name on an
 * RpcErrorInfo, then hands the object to RpcErrorCode.getMsgByCode for the final text. The Feign
 * path takes the API name from the request and from the params that RegisterAppNameUtils supplies.
 * The REST path only fills the service name, and only when the error info already carries an app
 * id. A service name joins a display name from the resource bundle with the app id, which gets its
 * group as a prefix unless the group is the default one.
 */
package kd.bos.mservice.rpc.exception;

import feign.Request;

import java.util.Locale;

import kd.bos.mservice.common.exception.RpcErrorCode;
import kd.bos.mservice.common.exception.RpcErrorInfo;
import kd.bos.mservice.common.rpc.FeignRequsetParam;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.sdk.bundle.SdkResources;
import kd.bos.mservice.sdk.thread.InnerThreadTruck;
import kd.bos.mservice.sdk.util.SdkStringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异常标准处理器
 */
public class ExceptionStandardHandler {
    private static Logger LOG = LoggerFactory.getLogger(ExceptionStandardHandler.class);

    /**
     * 获得 feign 调用的错误信息
     */
    public static String getFeignStandardErrorMessage(Request request, RpcErrorInfo rpcErrorInfo) {
        // The same app id is used to build the API name, where its prefix is stripped, and the
        // service name.
        String appId = RegisterAppNameUtils.getRequestAppID();
        // 接口名称
        if (rpcErrorInfo.getApiName() == null) {
            // This runs only when no API name is set yet, so a name the caller already set is
            // kept.
            FeignRequsetParam feignRequsetParam = RegisterAppNameUtils.getRequestFeignParam();
            String fullApiName = getApiName(request, feignRequsetParam.getParams(), appId);
            rpcErrorInfo.setApiName(fullApiName);
        }
        // 服务名
        if (rpcErrorInfo.getAppIdName() == null) {
            rpcErrorInfo.setAppIdName(getAppIdName(appId));
        }
        // 生成标准的错误提示
        return RpcErrorCode.getMsgByCode(rpcErrorInfo);
    }

    /**
     * 生成 rest调用的标准错误提示
     */
    public static String getRestTemplateStandardErrorMessage(RpcErrorInfo rpcErrorInfo) {
        // 服务名
        if (rpcErrorInfo.getAppIdName() == null && rpcErrorInfo.getAppId() != null) {
            // If the error info has no app id, the service name stays unset.
            rpcErrorInfo.setAppIdName(getAppIdName(rpcErrorInfo.getAppId()));
        }
        return RpcErrorCode.getMsgByCode(rpcErrorInfo);
    }

    /**
     * 根据app的group获取精简应用id名称，兼容分组
     */
    private static String getAppIdName(String appId) {
        //获取分组名称，默认分组时为空
        String appgroup = RegisterAppNameUtils.getGroupName(appId);
        // For appId "fi", group "defaultGroup" gives "(fi)" and group "g1" gives "(g1.fi)".
        if ("defaultGroup".equals(appgroup)) {
            appgroup = "";
        }else{
            appgroup = appgroup + ".";
        }
        // With display name "Finance" and group "g1", the result is "Finance(g1.fi)"; a null appId
        // drops the part in parentheses.
        String appIdName = getAppIdNameByResources(appId);
        appIdName = (appIdName == null ? "" : appIdName) +
            (appId == null ? "" : "(" + appgroup + appId + ")");
        return appIdName;
    }

    /**
     * Dispatch calls, whose URL ends in kdDispatchServiceFeign and which have at least three args,
     * are named "args[1]:args[2]". Any other call uses Feign's configKey of the interface method.
     */
    private static String getApiName(Request request, Object[] args, String appId) {
        if (request.url().endsWith("kdDispatchServiceFeign") && args != null && args.length > 2) {
            StringBuilder apiNameBuild = new StringBuilder();
            String serviceName = String.valueOf(args[1]);
            String methodName = String.valueOf(args[2]);
            if ("batchInvokeAction".equals(methodName)) {
                // For batch calls the method name is read from the value stored under
                // "batchInvokeAction" in InnerThreadTruck, with "appId." removed. With appId "fi"
                // and stored "fi.svc.run", the name becomes "Svc:(svc.run)" when args[1] is "Svc".
                String urlMethodName = (String)InnerThreadTruck.get("batchInvokeAction");
                if (SdkStringUtils.isNotEmpty(urlMethodName)) {
                    methodName = "(" + urlMethodName.replace(appId + ".", "") + ")";
                }
            }
            return apiNameBuild.append(serviceName).append(":").append(methodName).toString();
        } else {
            return request.requestTemplate().methodMetadata().configKey();
        }
    }

    /**
     * @param appId
     *            应用id
     * @return appName 应用名称,根据应用id的名称获取，如果未定义就会为空
     */
    public static String getAppIdNameByResources(String appId) {
        try {
            // The upper-casing uses Locale.ENGLISH, so the bundle key does not depend on the JVM's
            // default locale.
            return SdkStringUtils.isEmpty(appId) ? ""
                : SdkResources.get("appid", appId.toUpperCase(Locale.ENGLISH), "AppIdName");
        } catch (Exception | Error e) {
            LOG.warn("ExceptionStandardHandler getAppIdNameByResources exception", e);
            return "";
        }
    }
}
