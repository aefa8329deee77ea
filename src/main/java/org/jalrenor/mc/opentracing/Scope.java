package org.jalrenor.mc.opentracing;

/**
 * The span opened by {@link Tracer#startSpanIfNeeded(String)}; closing it ends that span (a scope
 * that started no span closes to nothing). Close it on the thread that opened it.
 */
public interface Scope extends AutoCloseable {

    @Override
    void close();
}
