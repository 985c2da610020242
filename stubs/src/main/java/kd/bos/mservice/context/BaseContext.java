package kd.bos.mservice.context;

import java.io.Serializable;

/**
 * Stand-in for the framework's context module class of the same name: the call context of the current thread.
 */
public class BaseContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<BaseContext> CURRENT = new ThreadLocal<>();

    public static BaseContext get() {
        return CURRENT.get();
    }

    protected static void set(BaseContext context) {
        CURRENT.set(context);
    }
}
