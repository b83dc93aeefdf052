package com.mineza.policy.kafka.rules.shared.policy;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import java.util.List;
import java.util.regex.Pattern;
import org.apache.kafka.common.Uuid;

/**
 * Tells whether a topic falls under a policy's topic patterns.
 */
public record TopicScopeFilter(List<Pattern> patterns) {
    public boolean isEmpty() {
        return patterns.isEmpty();
    }

    /**
     * Matches the topic's name, or, when the request carries only an id (Fetch v13 and newer), the
     * name that the connection's topic identity registry holds for it.
     */
    public boolean matches(final Uuid topicId, final String topicName, final KafkaExecutionContext ctx) {
        final String name = topicName != null && !topicName.isEmpty()
            ? topicName
            : ctx.connectionContext().topicIdentityRegistry().findById(topicId).map(TopicIdentity::name).orElse(null);
        return name != null && patterns.stream().anyMatch(p -> p.matcher(name).matches());
    }
}
