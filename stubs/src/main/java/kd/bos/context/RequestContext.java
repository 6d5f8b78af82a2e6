// Stand-in of the platform: the context of the current request (user, account, client path). A thread may
// carry a copy of another thread's context; otherwise the host's context applies. The client path is the
// setting kd.client.path (default http://localhost:8080/ierp).
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private static final ThreadLocal<RequestContext> THREAD = new ThreadLocal<>();
    private long currUserId = 1L;
    private String accountId = "1";

    public static RequestContext get() {
        RequestContext ctx = THREAD.get();
        return ctx == null ? current : ctx;
    }

    public static void copyAndSet(RequestContext ctx) {
        RequestContext copy = new RequestContext();
        copy.currUserId = ctx.currUserId;
        copy.accountId = ctx.accountId;
        THREAD.set(copy);
    }

    public static void reset() {
        current = new RequestContext();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getClientFullContextPath() {
        return System.getProperty("kd.client.path", "http://localhost:8080/ierp");
    }
}
