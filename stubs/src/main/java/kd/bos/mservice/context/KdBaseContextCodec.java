package kd.bos.mservice.context;

import kd.bos.mservice.common.codec.BaseCodec;

/**
 * Stand-in for the framework's context module class of the same name: a context as a header-safe string.
 */
public class KdBaseContextCodec {
    public static String encode(BaseContext context) {
        return BaseCodec.<BaseContext>getCodecer("hex").encode(context);
    }
}
