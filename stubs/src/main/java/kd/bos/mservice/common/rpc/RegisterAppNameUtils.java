package kd.bos.mservice.common.rpc;

import kd.bos.mservice.sdk.thread.InnerThreadTruck;

/**
 * Stand-in for the framework's common module class of the same name: the per-thread request values and the
 * names services are registered under. An app is served by the service id named by system property
 * mservice.lookup.APPID (the app id itself by default); when apps are not split, every interface is served by
 * the service id of system property mservice.register.name (the interface name by default). With no Feign
 * param set for the thread, an empty one is answered.
 */
public class RegisterAppNameUtils {

    public static String getRequestAppID() {
        return (String) InnerThreadTruck.get("requestAppID");
    }

    public static void setRequestAppID(String appId) {
        InnerThreadTruck.put("requestAppID", appId);
    }

    public static String getOriginaRequestAppID() {
        return getRequestAppID();
    }

    public static String getRequestHost() {
        return (String) InnerThreadTruck.get("requestHost");
    }

    public static String getRequestCodecType() {
        return (String) InnerThreadTruck.get("requestCodecType");
    }

    public static void setRequestCodecType(String codecType) {
        InnerThreadTruck.put("requestCodecType", codecType);
    }

    public static FeignRequsetParam getRequestFeignParam() {
        FeignRequsetParam param = (FeignRequsetParam) InnerThreadTruck.get("requestFeignParam");
        return param == null ? new FeignRequsetParam() : param;
    }

    public static void setRequestFeignParam(FeignRequsetParam param) {
        InnerThreadTruck.put("requestFeignParam", param);
    }

    public static boolean isRegisterWithAppName() {
        return Boolean.getBoolean("mservice.feign.register.withappname");
    }

    public static String getLookupAppName(String appId) {
        return System.getProperty("mservice.lookup." + appId, appId);
    }

    public static String getLookupAppName(String appId, String interfaceName) {
        return getLookupAppName(appId);
    }

    public static String getRegisterInterfaceName(String interfaceName) {
        return System.getProperty("mservice.register.name", interfaceName);
    }

    public static String getGroupName(String appId) {
        return System.getProperty("mservice.group." + appId, "defaultGroup");
    }
}
