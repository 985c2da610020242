package kd.bos.mservice.common.exception;

import java.text.MessageFormat;

/**
 * Stand-in for the framework's common module class of the same name: the error codes and their standard
 * messages ({0} API, {1} app, {2} remote address, {3} time-out in seconds, {4} cost, left out when none was
 * measured).
 */
public enum RpcErrorCode {
    consumerInvokerNotFound(1001, "No available instance of app {1} serves {0}"),
    consumerInvokeTimeout(1002, "Calling {0} of app {1} at {2} timed out{4}, time-out {3} s");

    private final int code;
    private final String pattern;

    RpcErrorCode(int code, String pattern) {
        this.code = code;
        this.pattern = pattern;
    }

    public int getCode() {
        return code;
    }

    public static String getMsgByCode(RpcErrorInfo info) {
        for (RpcErrorCode errorCode : values()) {
            if (errorCode.code == info.getErrorCode()) {
                return MessageFormat.format(errorCode.pattern, info.getApiName(), info.getAppIdName(),
                        info.getRemoteIp(), info.getTimeout(),
                        info.getCostTime() == 0 ? "" : " after " + info.getCostTime() + " ms");
            }
        }
        return "rpc error " + info.getErrorCode();
    }
}
