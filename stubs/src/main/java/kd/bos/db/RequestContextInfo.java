package kd.bos.db;

/**
 * Stand-in for the host platform's request context: the tenant and account of the current
 * thread's request, set by the host before it calls the module.
 */
public class RequestContextInfo {
    private static final ThreadLocal<RequestContextInfo> CURRENT = new ThreadLocal<>();

    private final String tenantId;
    private final String accountId;

    private RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static void set(String tenantId, String accountId) {
        CURRENT.set(new RequestContextInfo(tenantId, accountId));
    }

    public static RequestContextInfo get() {
        return CURRENT.get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
