// Plain stand-in of the host platform: the current request, whose user id comes from the system
// property "host.user" (default 1).
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId = Long.getLong("host.user", 1L);

    private final String traceId = java.util.UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /** Makes a copy of the given context the current one of this thread and returns it. */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = new RequestContext();
        copy.currUserId = ctx.currUserId;
        CURRENT.set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getGlobalSessionId() {
        return "session-" + currUserId;
    }

    public String getAccountId() {
        return "host";
    }

    public String getTenantCode() {
        return "host";
    }

    public String getTenantId() {
        return "host";
    }

    /** The trace id of this request, fixed when the context is made. */
    public String getTraceId() {
        return traceId;
    }

    public String getLang() {
        return "zh_CN";
    }
}
