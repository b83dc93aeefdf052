package com.mineza.policy.kafka.rules.stubs;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaRequest;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaResponse;
import io.reactivex.rxjava3.core.Completable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Stand-in for the gateway's context of one Kafka request: the request, the response actions it
 * collects, and the response sent back to the client when a policy interrupts it.
 */
@Getter
@Accessors(fluent = true)
@SuppressWarnings("unchecked")
public class StubExecutionContext extends StubNativeContext implements KafkaExecutionContext {

    private final StubConnectionContext connectionContext;
    private final int correlationId;
    private final Request request;
    private final List<Function<KafkaExecutionContext, Completable>> responseActions = new ArrayList<>();
    private KafkaResponse response;
    private AbstractResponse interruptedWith;

    public StubExecutionContext(StubConnectionContext connectionContext, int correlationId, AbstractRequest request) {
        this.connectionContext = connectionContext;
        this.correlationId = correlationId;
        this.request = new Request(request);
    }

    /** Response phase: runs the collected actions on the broker's answer. */
    public Completable respond(AbstractResponse brokerResponse) {
        response = new KafkaResponse() {
            public <T extends AbstractResponse> T delegate() { return (T) brokerResponse; }
            public void notifyChange() { unsupported(); }
        };
        return Completable.concat(responseActions.stream().map(action -> action.apply(this)).toList());
    }

    public ApiKeys apiKey() { return request.delegate.apiKey(); }
    public KafkaPrincipal principal() { return unsupported(); }
    public StubConnectionContext.Network networkController() { return connectionContext.networkController(); }
    public void addActionOnResponse(Function<KafkaExecutionContext, Completable> action) { responseActions.add(action); }
    public Completable interruptWith(Errors error) { return unsupported(); }

    /**
     * Only records the response and completes; in the gateway an interruption ends the request
     * there, so callers here check interruptedWith themselves, as StubGateway does before
     * forwarding.
     */
    public <T extends AbstractResponse> Completable interruptWith(T clientResponse) {
        interruptedWith = clientResponse;
        return Completable.complete();
    }

    /** The request, and whether a policy changed it. */
    @Getter
    @Accessors(fluent = true)
    @RequiredArgsConstructor
    public static class Request implements KafkaRequest {

        private final AbstractRequest delegate;
        private boolean changed;

        public <T extends AbstractRequest> T delegate() { return (T) delegate; }
        public void notifyChange() { changed = true; }
    }
}
