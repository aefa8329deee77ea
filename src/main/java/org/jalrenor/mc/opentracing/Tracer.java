package org.jalrenor.mc.opentracing;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.CheckForNull;

import lombok.Value;

import org.slf4j.MDC;

/**
 * A thin tracer that keeps the active span of each thread, so that calls can carry an
 * "uber-trace-id" header ("traceId:spanId:parentId:flags", hex) for the logs of the services they
 * reach. Spans are reported nowhere: there is no tracing backend.
 */
public class Tracer {

    /**
     * The MDC key under which callers put the trace id of a span.
     */
    public static final String UBER_TRACE_ID = "uber-trace-id";

    private static final Scope NOOP_SCOPE = () -> { };

    private final ThreadLocal<Span> activeSpan = new ThreadLocal<>();

    /**
     * Starts a span named name and makes it the thread's active span, unless the thread already
     * has one: then nothing starts and the returned scope closes to nothing.
     */
    public Scope startSpanIfNeeded(String name) {
        if (activeSpan.get() != null) {
            return NOOP_SCOPE;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Span span = new Span(name, nonZero(random.nextLong()), nonZero(random.nextLong()), 0L);
        activeSpan.set(span);
        return () -> {
            if (activeSpan.get() == span) {
                activeSpan.remove();
            }
        };
    }

    /**
     * "traceId:spanId:parentId:1" of the thread's active span, or null when it has none.
     */
    @CheckForNull
    public String getUberTraceIdOfActiveSpan() {
        Span span = activeSpan.get();
        return span == null ? null : span.toUberTraceId();
    }

    /**
     * The active span's trace id, or else the one the MDC holds under "uber-trace-id" (null if
     * neither).
     */
    @CheckForNull
    public String getUberTraceIdOfActiveSpanOrMDC() {
        String traceId = getUberTraceIdOfActiveSpan();
        return traceId != null ? traceId : MDC.get(UBER_TRACE_ID);
    }

    private static long nonZero(long id) {
        return id == 0L ? 1L : id;
    }

    @Value
    private static class Span {
        String name;
        long traceId;
        long spanId;
        long parentId;

        String toUberTraceId() {
            return Long.toHexString(traceId) + ":" + Long.toHexString(spanId) + ":" + Long.toHexString(parentId) + ":1";
        }
    }
}
