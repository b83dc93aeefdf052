package com.mineza.policy.kafka.rules.stubs;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.TlsSession;
import io.gravitee.gateway.reactive.api.context.base.NativeExecutionContext;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the gateway's native context: internal attributes are served; the members the
 * policy never calls throw.
 */
@SuppressWarnings("unchecked")
public abstract class StubNativeContext implements NativeExecutionContext {

    private final Map<String, Object> internalAttributes = new ConcurrentHashMap<>();

    static <T> T unsupported() {
        throw new UnsupportedOperationException("not served by the stand-in gateway");
    }

    public void setInternalAttribute(String name, Object value) { internalAttributes.put(name, value); }
    public <T> T getInternalAttribute(String name) { return (T) internalAttributes.get(name); }
    public void putInternalAttribute(String name, Object value) { unsupported(); }
    public void removeInternalAttribute(String name) { unsupported(); }
    public <T> Map<String, T> getInternalAttributes() { return unsupported(); }

    /**
     * The gateway's context serves attributes, components, the template engine, tracer, timestamp
     * and addresses; here each throws, so a policy that starts using one fails under this stub.
     */
    public <T> T getComponent(Class<T> type) { return unsupported(); }
    public void setAttribute(String name, Object value) { unsupported(); }
    public void putAttribute(String name, Object value) { unsupported(); }
    public void removeAttribute(String name) { unsupported(); }
    public <T> T getAttribute(String name) { return unsupported(); }
    public <T> List<T> getAttributeAsList(String name) { return unsupported(); }
    public Set<String> getAttributeNames() { return unsupported(); }
    public <T> Map<String, T> getAttributes() { return unsupported(); }
    public TemplateEngine getTemplateEngine() { return unsupported(); }
    public Tracer getTracer() { return unsupported(); }
    public long timestamp() { return unsupported(); }
    public String remoteAddress() { return unsupported(); }
    public String localAddress() { return unsupported(); }
    public TlsSession tlsSession() { return unsupported(); }
    public void warnWith(ExecutionWarn warn) { unsupported(); }
}
