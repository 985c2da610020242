/*
 * Client ability limit contract; get returns the shared no-limit instance.
 */
package kd.bos.mservice.rpc.handshake.limit;

import java.io.Serializable;

/**
 * 客户端能力限制
 */
public interface Limit extends Serializable {

    static Limit get() {
        return UnLimit.get();
    }

    int ability();

}
