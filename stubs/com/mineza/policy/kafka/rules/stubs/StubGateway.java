package com.mineza.policy.kafka.rules.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.ApiMessageType;
import org.apache.kafka.common.message.FetchRequestDataJsonConverter;
import org.apache.kafka.common.message.FetchResponseDataJsonConverter;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.MessageUtil;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.FetchRequest;
import org.apache.kafka.common.requests.FetchResponse;

/**
 * Stand-in for the gateway: loads the plug-in as the gateway does, then runs the requests of one
 * input file in order on one client connection, with a broker that only opens fetch sessions.
 */
public class StubGateway {

    public static void main(String[] args) {
        try {
            run(new ObjectMapper().readTree(new File(args[0])));
        } catch (Exception e) {
            System.err.println("stub gateway: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void run(JsonNode input) throws Exception {
        final Properties plugin = new Properties();
        plugin.load(StubGateway.class.getResourceAsStream("/plugin.properties"));
        final var constructor = Class.forName(plugin.getProperty("class")).getConstructors()[0];
        final var configuration = new ObjectMapper().treeToValue(input.path("configuration"), constructor.getParameterTypes()[0]);
        final KafkaPolicy policy = (KafkaPolicy) constructor.newInstance(configuration);

        final StubConnectionContext connection = new StubConnectionContext();
        for (final Map.Entry<String, JsonNode> topic : input.path("topics").properties()) {
            final Uuid id = Uuid.fromString(topic.getValue().asText());
            connection.topicIdentityRegistry().put(new TopicIdentity(id, topic.getKey(), TopicIdentity.Source.BROKER));
        }
        final var pauses = connection.networkController().pauses;
        long resumeAt = 0;
        int correlationId = 0;
        int nextSessionId = 1;
        for (final JsonNode item : input.path("requests")) {
            final ApiKeys apiKey = ApiKeys.valueOf(item.path("apiKey").asText());
            final short version = (short) item.path("version").asInt();
            final AbstractRequest request = apiKey == ApiKeys.FETCH
                ? new FetchRequest(FetchRequestDataJsonConverter.read(item.path("data"), version), version)
                : AbstractRequest.parseRequest(apiKey, version, MessageUtil.toByteBuffer(ApiMessageType.fromApiKey(apiKey.id).newRequest(), version)).request;
            Thread.sleep(Math.max(0, resumeAt - System.currentTimeMillis()));

            final StubExecutionContext ctx = new StubExecutionContext(connection, ++correlationId, request);
            final int pausesBefore = pauses.size();
            policy.onRequest(ctx).blockingAwait();
            System.out.printf("#%d %s v%d%n", correlationId, apiKey, version);
            for (final Duration pause : pauses.subList(pausesBefore, pauses.size())) {
                System.out.println("  throttled: connection paused " + pause.toMillis() + " ms");
                resumeAt = Math.max(resumeAt, System.currentTimeMillis() + pause.toMillis());
            }
            if (ctx.interruptedWith() instanceof FetchResponse response) {
                System.out.println("  to client: " + FetchResponseDataJsonConverter.write(response.data(), version));
                continue;
            }
            System.out.println("  to broker, " + (ctx.request().changed() ? "changed: " : "unchanged: ") + request.data());
            // Only fetches get a broker answer here, so response actions added on Metadata or
            // other requests never run; a Kafka broker answers those as well.
            if (request instanceof FetchRequest fetch) {
                // Session id 0 with epoch 0 opens a session, epoch -1 none; a fetch on a session keeps its id.
                final var data = fetch.data();
                // A Kafka broker given a nonzero id with epoch 0 or -1 closes that session,
                // opening a new id or answering 0, and answers an unknown id with
                // FETCH_SESSION_ID_NOT_FOUND; this one keeps any nonzero id and always answers
                // NONE without records.
                final int sessionId = data.sessionId() != 0 ? data.sessionId() : data.sessionEpoch() == 0 ? nextSessionId++ : 0;
                System.out.println("  broker answered: session " + sessionId);
                ctx.respond(FetchResponse.of(Errors.NONE, 0, sessionId, new LinkedHashMap<>())).blockingAwait();
            }
        }
    }
}
