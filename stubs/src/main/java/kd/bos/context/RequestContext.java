/*
 * Stand-in for the platform's request context: who runs the request (user, tenant, account)
 * and in which language. One context is set for the process; a thread may copy one of its own.
 */
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> THREAD = new InheritableThreadLocal<>();
    private static volatile RequestContext process = new RequestContext();

    private String userId = "0";
    private String tenantId = "";
    private String accountId = "";
    private Lang lang = Lang.zh_CN;
    private String traceId = UUID.randomUUID().toString();
    private String globalSessionId = UUID.randomUUID().toString();

    public static RequestContext get() {
        RequestContext own = THREAD.get();
        return own != null ? own : process;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Makes the given context the one of the whole process (what the host does before a run). */
    public static void set(RequestContext context) {
        process = context;
        THREAD.remove();
    }

    /** Gives the current thread its own copy of the given context. */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = context.copy();
        THREAD.set(copy);
        return copy;
    }

    public RequestContext copy() {
        try {
            return (RequestContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
