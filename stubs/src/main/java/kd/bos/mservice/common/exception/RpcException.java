package kd.bos.mservice.common.exception;

/**
 * Stand-in for the framework's common module class of the same name: the RPC exceptions, which travel in answers.
 */
public class RpcException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RpcException(String message) {
        super(message);
    }

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }

    public RpcException(Throwable cause) {
        super(cause);
    }

    public static class RpcClientException extends RpcException {
        private static final long serialVersionUID = 1L;

        public RpcClientException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class RpcServerException extends RpcException {
        private static final long serialVersionUID = 1L;

        public RpcServerException(String message) {
            super(message);
        }

        public RpcServerException(Throwable cause) {
            super(cause);
        }
    }

    public static class RpcServiceUnavailableException extends RpcException {
        private static final long serialVersionUID = 1L;

        public RpcServiceUnavailableException(String message) {
            super(message);
        }

        public RpcServiceUnavailableException(Throwable cause) {
            super(cause);
        }

        public int getErrorCode() {
            return RpcErrorCode.consumerInvokerNotFound.getCode();
        }
    }

    public static class RpcTimeoutException extends RpcException {
        private static final long serialVersionUID = 1L;
        private String remoteIp;
        private long costTime;
        private String timeout;
        private String errorMessage;

        public RpcTimeoutException(String message) {
            super(message);
        }

        public RpcTimeoutException(String remoteIp, Throwable cause) {
            this(remoteIp, 0, null, cause);
        }

        public RpcTimeoutException(String remoteIp, long costTime, String timeout, Throwable cause) {
            super("read timed out, remote " + remoteIp, cause);
            this.remoteIp = remoteIp;
            this.costTime = costTime;
            this.timeout = timeout;
        }

        public int getErrorCode() {
            return RpcErrorCode.consumerInvokeTimeout.getCode();
        }

        public String getRemoteIp() {
            return remoteIp;
        }

        public long getCostTime() {
            return costTime;
        }

        public String getTimeout() {
            return timeout;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public String getMessage() {
            return errorMessage != null ? errorMessage : super.getMessage();
        }
    }
}
