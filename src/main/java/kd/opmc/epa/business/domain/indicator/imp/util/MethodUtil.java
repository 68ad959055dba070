/*
 * Helpers for the worker threads of the indicator import.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import kd.bos.context.RequestContext;

/**
 * 导入方法工具
 */
public final class MethodUtil {

    private MethodUtil() {
    }

    /**
     * Gives the current thread a copy of the import request's context (user, org, language and
     * trace id), so that what a worker thread does and logs belongs to the import request. Nothing
     * happens when the thread already works in that request.
     */
    public static void syncRequestTraceId(RequestContext rc) {
        if (rc == null) {
            return;
        }
        RequestContext current = RequestContext.get();
        if (current != null && rc.getTraceId().equals(current.getTraceId())) {
            return;
        }
        RequestContext.copyAndSet(rc);
    }
}
