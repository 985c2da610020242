/*
 * Base node of a singly linked interceptor chain, plus helpers that resolve the real service and
 * method names of a remote call. Each node's handle forwards to its successor, and the last node
 * runs the deferred call, so subclasses do their own work and then call super.handle to continue.
 * The consumer-side name helper copies a batch action name from the thread into the call's
 * attachments, and the provider-side helper reads it back from them. The consumer helper must
 * therefore run before the call is sent.
 */
package kd.bos.mservice.rpc.interceptor.chain;

import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.rpc.interceptor.FeignCall;
import kd.bos.mservice.rpc.interceptor.Interceptor;
import kd.bos.mservice.sdk.thread.InnerThreadTruck;

public class AbstractLinkedInterceptor implements Interceptor {

    /**
     * Successor node; null marks the tail, where handle runs the call itself instead of
     * forwarding.
     */
    private AbstractLinkedInterceptor next;

    public AbstractLinkedInterceptor() {
        next = null;
    }

    /**
     * Pass the call to the next interceptor, or perform the call when there is none.
     */
    @Override
    public Object handle(CommonRpcParam commonRpcParam, FeignCall feignCall) throws Throwable {
        if (next != null) {
            return next.handle(commonRpcParam, feignCall);
        } else {
            return feignCall.call();
        }
    }

    public AbstractLinkedInterceptor getNext() {
        return next;
    }

    /**
     * Set the successor of the node.
     */
    public void setNext(AbstractLinkedInterceptor next) {
        this.next = next;
    }

    /**
     * Returns {service, method} for the consumer side. For the two generic dispatch/invoke
     * interfaces, the real target is taken from the string arguments; otherwise the interface and
     * method names are returned unchanged.
     */
    public String[] getConsumerServiceAndMethodName(CommonRpcParam commonRpcParam) {
        String[] strArr = new String[2];
        String serviceName = commonRpcParam.getInterfaceName();
        String methodName = commonRpcParam.getMethodName();
        if ("kd.bos.service.DispatchService".equals(serviceName) || "kd.bos.service.InvokeService".equals(serviceName)) {
            Object[] arguments = commonRpcParam.getParams();
            // With fewer than three arguments, or a null array, the generic interface and method
            // names are kept.
            if (null != arguments && arguments.length >= 3) {
                // Three arguments put the target in slots 0 and 1, and four arguments in slots 1
                // and 2. For example, params ["orderSvc", "save", x] give {"orderSvc", "save"}.
                // Any other count, or non-string slots, leaves the names untouched.
                if (arguments.length == 3 && arguments[0] instanceof String
                        && arguments[1] instanceof String) {
                    serviceName = String.valueOf(arguments[0]);
                    methodName = String.valueOf(arguments[1]);
                } else if (arguments.length == 4 && arguments[1] instanceof String
                        && arguments[2] instanceof String) {
                    serviceName = String.valueOf(arguments[1]);
                    methodName = String.valueOf(arguments[2]);
                }
                // A batch call's real action name comes from the thread-bound store. It is also
                // put in the attachments so the provider side can recover it.
                if ("batchInvokeAction".equals(methodName)) {
                    methodName = (String) InnerThreadTruck.get("batchInvokeAction");
                    commonRpcParam.getAttachments().put("batchInvokeAction", methodName);
                }
            }
        }

        strArr[0] = serviceName;
        strArr[1] = methodName;
        return strArr;
    }

    /**
     * Provider-side counterpart of getConsumerServiceAndMethodName, with the same argument-slot
     * rules.
     */
    public String[] getProviderServiceAndMethodName(CommonRpcParam commonRpcParam) {
        String[] strArr = new String[2];
        String serviceName = commonRpcParam.getInterfaceName();
        String methodName = commonRpcParam.getMethodName();
        if ("kd.bos.service.DispatchService".equals(serviceName) || "kd.bos.service.InvokeService".equals(serviceName)) {
            Object[] arguments = commonRpcParam.getParams();
            if (null != arguments && arguments.length >= 3) {
                if (arguments.length == 3 && arguments[0] instanceof String
                        && arguments[1] instanceof String) {
                    serviceName = String.valueOf(arguments[0]);
                    methodName = String.valueOf(arguments[1]);
                } else if (arguments.length == 4 && arguments[1] instanceof String
                        && arguments[2] instanceof String) {
                    serviceName = String.valueOf(arguments[1]);
                    methodName = String.valueOf(arguments[2]);
                }
                if ("batchInvokeAction".equals(methodName)) {
                    // Reads the action name that the consumer side stored in the attachments; it
                    // is null if that entry was never set.
                    methodName = (String) commonRpcParam.getAttachments().get("batchInvokeAction");
                }
            }
        }

        strArr[0] = serviceName;
        strArr[1] = methodName;
        return strArr;
    }
}
