package kd.bos.mservice.rpc.interceptor.chain;

/**
 * A chain is itself an interceptor, so it can be invoked like a single node.
 */
public abstract class InterceptorChain extends AbstractLinkedInterceptor {

    /**
     * Add a new head node to the slot chain.
     *
     * @param first node to be added.
     */
    public abstract void addFirst(AbstractLinkedInterceptor first);

    /**
     * Add a new tail node to the slot chain.
     *
     * @param last node to be added.
     */
    public abstract void addLast(AbstractLinkedInterceptor last);
}
