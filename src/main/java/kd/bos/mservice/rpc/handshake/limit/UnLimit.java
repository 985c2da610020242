/*
 * Shared singleton limit whose ability is the largest int, so no ability value can exceed it.
 */
package kd.bos.mservice.rpc.handshake.limit;

/**
 * 不设能力限制
 */
public class UnLimit implements Limit {

    private final static long serialVersionUID = 1L;

    private final static Limit instance = new UnLimit();

    @Override
    public int ability() {
        return Integer.MAX_VALUE;
    }

    public static Limit get() {
        return instance;
    }
}
