// Stand-in for the platform's request context: the calling thread's user, set by the host.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String userId;
    private final long orgId;
    private final String client;
    private final String loginIP;
    private final Lang lang;

    public RequestContext(String userId, long orgId, String client, String loginIP, Lang lang) {
        this.userId = userId;
        this.orgId = orgId;
        this.client = client;
        this.loginIP = loginIP;
        this.lang = lang;
    }

    /**
     * Null when the thread has none.
     */
    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public Lang getLang() {
        return lang;
    }
}
