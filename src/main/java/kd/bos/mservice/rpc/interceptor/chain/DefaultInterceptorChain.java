/*
 * Interceptor chain built on a fixed sentinel head node, with a tail pointer for constant-time
 * appends. Calls to handle enter at the sentinel, which simply forwards through the linked nodes
 * until the last one runs the deferred call. With no nodes added, the call runs directly.
 */
package kd.bos.mservice.rpc.interceptor.chain;

import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.rpc.interceptor.FeignCall;

public class DefaultInterceptorChain extends InterceptorChain {

    public DefaultInterceptorChain() {
        // Field initializers run before this body, so first is already set. The empty chain's tail
        // is the sentinel.
        end = first;
    }

    private final AbstractLinkedInterceptor first = new AbstractLinkedInterceptor() {
        @Override
        public Object handle(CommonRpcParam commonRpcParam, FeignCall feignCall) throws Throwable {
            return super.handle(commonRpcParam, feignCall);
        }
    };

    AbstractLinkedInterceptor end;

    @Override
    public void addFirst(AbstractLinkedInterceptor selectorNode) {
        // New nodes go right after the sentinel, so the sentinel itself always stays at the head.
        selectorNode.setNext(first.getNext());
        first.setNext(selectorNode);
        // When the chain was empty, the new node is also the tail, and later addLast calls must
        // append after it.
        if (end == first) {
            end = selectorNode;
        }
    }

    @Override
    public void addLast(AbstractLinkedInterceptor selectorNode) {
        // Links after the current tail. Adding a node that is already in the chain would relink it
        // and can form a cycle.
        end.setNext(selectorNode);
        end = selectorNode;
    }

    @Override
    public Object handle(CommonRpcParam commonRpcParam, FeignCall feignCall) throws Throwable {
        return first.handle(commonRpcParam, feignCall);
    }

    @Override
    public AbstractLinkedInterceptor getNext() {
        // Hides the sentinel, so callers see the first real interceptor.
        return first.getNext();
    }

    @Override
    public void setNext(AbstractLinkedInterceptor next) {
        // On the chain, setNext appends to the tail instead of replacing the successor.
        addLast(next);
    }
}
