package kd.bos.mservice.common.limit;

/**
 * Stand-in for the framework's common module class of the same name: the request-size ceiling in bytes
 * (system property mservice.rpc.limit.size, 100 MB by default).
 */
public class KServiceLimitUtil {
    public static int getLimitSize() {
        return Integer.getInteger("mservice.rpc.limit.size", 100 * 1024 * 1024);
    }

    public static boolean overLimit(int size) {
        return size > getLimitSize();
    }
}
