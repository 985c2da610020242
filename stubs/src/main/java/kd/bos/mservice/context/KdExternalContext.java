package kd.bos.mservice.context;

/**
 * Stand-in for the framework's context module class of the same name: the context of a call from outside.
 */
public class KdExternalContext extends BaseContext {
    private static final long serialVersionUID = 1L;
    private final String tenantId;
    private final String accountId;
    private final String userId;

    private KdExternalContext(String tenantId, String accountId, String userId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.userId = userId;
    }

    public static KdExternalContext get() {
        BaseContext context = BaseContext.get();
        return context instanceof KdExternalContext ? (KdExternalContext) context : null;
    }

    public static KdExternalContext create(String tenantId, String accountId, String userId) {
        KdExternalContext context = new KdExternalContext(tenantId, accountId, userId);
        set(context);
        return context;
    }
}
