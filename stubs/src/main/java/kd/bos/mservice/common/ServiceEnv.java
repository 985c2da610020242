package kd.bos.mservice.common;

/**
 * Stand-in for the framework's common module class of the same name: whether this service is a TianShu
 * service (system property mservice.tianshu.service).
 */
public class ServiceEnv {
    public static boolean isTianShuService() {
        return Boolean.getBoolean("mservice.tianshu.service");
    }
}
