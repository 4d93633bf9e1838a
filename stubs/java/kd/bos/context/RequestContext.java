/*
 * Stand-in for the business platform: the request context of the current thread, of which the
 * module reads only the trace id for its logs.
 */
package kd.bos.context;

import java.util.UUID;

public final class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    public String getTraceId() {
        return traceId;
    }
}
