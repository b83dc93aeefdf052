package com.mineza.policy.kafka.rules.stubs;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.context.kafka.NetworkController;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentityRegistry;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import javax.security.auth.callback.Callback;
import lombok.Getter;
import lombok.experimental.Accessors;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Stand-in for the gateway's Kafka client connection: a topic identity registry, and a network
 * controller that records each pause of the connection.
 */
@Getter
@Accessors(fluent = true)
public class StubConnectionContext extends StubNativeContext implements KafkaConnectionContext {

    private final Registry topicIdentityRegistry = new Registry();
    private final Network networkController = new Network();

    public String id() { return "stub-connection"; }
    public Callback[] callbacks() { return unsupported(); }
    public String saslMechanism() { return unsupported(); }
    public KafkaPrincipal principal() { return unsupported(); }

    /** Topic names and ids, as the gateway learns them from Metadata. */
    public static class Registry implements TopicIdentityRegistry {

        private final Map<Uuid, TopicIdentity> byId = new ConcurrentHashMap<>();
        private final Map<String, TopicIdentity> byName = new ConcurrentHashMap<>();

        public Optional<TopicIdentity> findByName(String name) { return Optional.ofNullable(byName.get(name)); }
        public Optional<TopicIdentity> findById(Uuid id) { return Optional.ofNullable(byId.get(id)); }

        public void put(TopicIdentity identity) {
            byId.put(identity.id(), identity);
            byName.put(identity.name(), identity);
        }
    }

    /** Each pause of the connection, in order. */
    public static class Network implements NetworkController {

        public final List<Duration> pauses = new ArrayList<>();

        /**
         * Only records the duration and returns at once; the gateway's controller stops the
         * connection for that long, which StubGateway imitates by sleeping before the next
         * request.
         */
        public void pause(Duration duration) { pauses.add(duration); }
        public void resume() { unsupported(); }
    }
}
