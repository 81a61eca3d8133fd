// Stand-in for the platform's languages.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US;

    /**
     * The request context's language, zh_CN without one.
     */
    public static Lang get() {
        RequestContext context = RequestContext.get();
        return context == null || context.getLang() == null ? zh_CN : context.getLang();
    }
}
