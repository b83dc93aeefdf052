/*
 * Builds the Fetch rules policy from JSON configuration, runs it on real requests through the stub
 * contexts, and checks the outcome: an interruption, rewritten fields with the changed flag, or
 * recorded pauses. Runs in one test share one StubConnectionContext, so topic identities, pauses
 * and connection attributes carry over as on one client connection.
 */
package com.mineza.policy.kafka.rules.fetch;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.policy.kafka.rules.fetch.configuration.KafkaFetchRulesPolicyConfiguration;
import com.mineza.policy.kafka.rules.shared.rule.ComparisonOperator;
import com.mineza.policy.kafka.rules.shared.rule.NumberRule;
import com.mineza.policy.kafka.rules.stubs.StubConnectionContext;
import com.mineza.policy.kafka.rules.stubs.StubExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.FetchRequestData.FetchTopic;
import org.apache.kafka.common.message.MetadataRequestData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.FetchRequest;
import org.apache.kafka.common.requests.FetchResponse;
import org.apache.kafka.common.requests.MetadataRequest;
import org.junit.jupiter.api.Test;

/**
 * Runs the policy as the gateway does: built from its JSON configuration and called on real Fetch
 * requests through the stand-in contexts.
 */
class KafkaFetchRulesPolicyTest {

    /**
     * Allows only READ_COMMITTED; fetch() keeps the default read-uncommitted level, so any
     * in-scope fetch built here is forbidden.
     */
    private static final String FORBID_UNCOMMITTED = "'isolationLevel':{'action':'FORBID','expected':'READ_COMMITTED'}";

    private final StubConnectionContext connection = new StubConnectionContext();

    /** Builds the policy from JSON written with single quotes. */
    private static KafkaFetchRulesPolicy policy(String json) throws Exception {
        // Swapping single quotes for double ones and adding braces turns 'a':1 into {"a":1}, so no
        // value can hold a single quote.
        final var config = new ObjectMapper().readValue("{" + json.replace('\'', '"') + "}", KafkaFetchRulesPolicyConfiguration.class);
        return new KafkaFetchRulesPolicy(config);
    }

    /** A read-uncommitted fetch with minBytes 8, maxWaitMs 900 and maxBytes 1000. */
    private static FetchRequest fetch(int version, int sessionId, FetchTopic... topics) {
        final var data = new FetchRequestData().setMinBytes(8).setMaxWaitMs(900).setMaxBytes(1000);
        return new FetchRequest(data.setSessionId(sessionId).setTopics(List.of(topics)), (short) version);
    }

    private static FetchRequest fetch(String topic) {
        // Version 12 is the last that names topics; from v13 fetches carry only topic ids.
        return fetch(12, 0, new FetchTopic().setTopic(topic));
    }

    private StubExecutionContext run(KafkaFetchRulesPolicy policy, AbstractRequest request) {
        final StubExecutionContext ctx = new StubExecutionContext(connection, 1, request);
        policy.onRequest(ctx).blockingAwait();
        return ctx;
    }

    private static FetchRequestData sent(StubExecutionContext ctx) {
        return ctx.request().<FetchRequest>delegate().data();
    }

    @Test
    void configurationJsonYieldsWorkingPolicy() throws Exception {
        // The unknown key must not break parsing; 1000 breaks LTE 500, so OVERRIDE writes the
        // configured 400, not the threshold.
        final var policy = policy("'unknown':1,'maxBytes':{'action':'OVERRIDE','operator':'LTE','threshold':500,'overrideValue':400}");
        assertEquals(400, sent(run(policy, fetch("orders"))).maxBytes());
    }

    @Test
    void topicScope() throws Exception {
        final var policy = policy("'topicPatterns':['orders-.*']," + FORBID_UNCOMMITTED);
        final Uuid id = Uuid.randomUuid();
        // Lets a v13 fetch carrying only this id resolve to orders-eu.
        connection.topicIdentityRegistry().put(new TopicIdentity(id, "orders-eu", TopicIdentity.Source.BROKER));

        assertNotNull(run(policy, fetch("orders-eu")).interruptedWith());
        assertNotNull(run(policy, fetch(13, 0, new FetchTopic().setTopicId(id))).interruptedWith());
        // Patterns must match the whole name, so my-orders-eu is out of scope.
        assertNull(run(policy, fetch("my-orders-eu")).interruptedWith());
        // An id missing from the registry gives no name, so the topic is out of scope.
        assertNull(run(policy, fetch(13, 0, new FetchTopic().setTopicId(Uuid.randomUuid()))).interruptedWith());
        assertNull(run(policy, new MetadataRequest(new MetadataRequestData(), (short) 12)).interruptedWith());
        // With no topicPatterns every topic is in scope, so payments is forbidden.
        assertNotNull(run(policy(FORBID_UNCOMMITTED), fetch("payments")).interruptedWith());
    }

    @Test
    void sessionScope() throws Exception {
        final var policy = policy("'topicPatterns':['orders'],'maxBytes':{'action':'OVERRIDE','operator':'LT','threshold':100}");
        run(policy, fetch("orders")).respond(FetchResponse.of(Errors.NONE, 0, 0, new LinkedHashMap<>())).blockingAwait();
        // The broker answered session 0, meaning none, so nothing is kept on the connection.
        assertNull(connection.getInternalAttribute("kafka-fetch-rules.session-scope"));
        run(policy, fetch("orders")).respond(FetchResponse.of(Errors.NONE, 0, 7, new LinkedHashMap<>())).blockingAwait();

        // Session 7 was answered to an in-scope fetch, so a later fetch on it naming no topics
        // still gets maxBytes 1000 rewritten under LT 100.
        assertTrue(run(policy, fetch(12, 7)).request().changed());
        // Session 8 has not been seen with an in-scope topic, so its fetch is untouched.
        assertFalse(run(policy, fetch(12, 8)).request().changed());
        run(policy, fetch(12, 8, new FetchTopic().setTopic("orders"))).respond(FetchResponse.of(Errors.NONE, 0, 8, new LinkedHashMap<>())).blockingAwait();
        // Once the broker gives session 8 to an in-scope fetch, topic-less fetches on it change
        // too.
        assertTrue(run(policy, fetch(12, 8)).request().changed());
    }

    @Test
    void forbidAnswersPolicyViolationWithoutOverride() throws Exception {
        final var policy = policy(FORBID_UNCOMMITTED + ",'maxBytes':{'action':'OVERRIDE','operator':'LT','threshold':100}");
        final StubExecutionContext ctx = run(policy, fetch("orders"));

        // FORBID wins: the client gets POLICY_VIOLATION and the maxBytes override is dropped, so
        // 1000 stays and nothing is marked changed.
        assertEquals(Errors.POLICY_VIOLATION, ((FetchResponse) ctx.interruptedWith()).error());
        assertEquals(1000, sent(ctx).maxBytes());
        assertFalse(ctx.request().changed());

        final FetchRequest unknownLevel = fetch("orders");
        unknownLevel.data().setIsolationLevel((byte) 2);
        // Byte 2 is neither READ_UNCOMMITTED (0) nor READ_COMMITTED (1), and the policy lets the
        // fetch through.
        assertNull(run(policy, unknownLevel).interruptedWith());
    }

    @Test
    void overrideRewritesFieldsAndMarksChange() throws Exception {
        // Defaults 1 and Integer.MAX_VALUE break their rules, so the nearest allowed value is written.
        final String rule = "{'action':'OVERRIDE','operator':";
        final var policy = policy("'isolationLevel':{'action':'OVERRIDE','expected':'READ_COMMITTED'},'minBytes':" + rule
            + "'GT','threshold':10},'maxWaitMs':" + rule + "'LT','threshold':600},'maxBytes':" + rule + "'LTE','threshold':100}");
        final StubExecutionContext ctx = run(policy, fetch("orders"));

        assertEquals(1, sent(ctx).isolationLevel());
        // With no overrideValue the policy picks the value: 8 under GT 10 becomes 11, 900 under LT
        // 600 becomes 500, 1000 under LTE 100 becomes 100.
        assertEquals(List.of(11, 500, 100), List.of(sent(ctx).minBytes(), sent(ctx).maxWaitMs(), sent(ctx).maxBytes()));
        assertTrue(ctx.request().changed());
    }

    @Test
    void logForwardsUnchanged() throws Exception {
        // GT 1000 allows only values above 1000, so 900 breaks the rule; LOG must neither
        // interrupt nor rewrite.
        final StubExecutionContext ctx = run(policy("'maxWaitMs':{'action':'LOG','operator':'GT','threshold':1000}"), fetch("orders"));

        assertNull(ctx.interruptedWith());
        assertEquals(900, sent(ctx).maxWaitMs());
        assertFalse(ctx.request().changed());
    }

    @Test
    void throttlePausesConnection() throws Exception {
        run(policy("'minBytes':{'action':'THROTTLE','operator':'LT','threshold':1},"
            + "'maxWaitMs':{'action':'THROTTLE','operator':'LT','threshold':100,'throttleMs':250}"), fetch("orders"));

        // Both rules break (8 is not below 1, 900 not below 100); the first, lacking throttleMs,
        // pauses 1000 ms, the second its own 250.
        assertEquals(List.of(Duration.ofMillis(1000), Duration.ofMillis(250)), connection.networkController().pauses);
    }

    @Test
    void operatorsStateWhatIsAllowed() {
        // Values 4, 5 and 6 against threshold 5: T where allowed.
        final NumberRule<Integer> rule = new NumberRule<>();
        rule.setThreshold(5);
        // Each entry is an operator and its verdicts for 4, 5 and 6; LTE holds for compareTo
        // results -1 and 0 but not 1, hence TTF.
        for (final String expected : List.of("LT TFF", "LTE TTF", "GT FFT", "GTE FTT", "EQ FTF", "NEQ TFT")) {
            rule.setOperator(ComparisonOperator.valueOf(expected.split(" ")[0]));
            final String allowed = rule.isValid(4) + "" + rule.isValid(5) + rule.isValid(6);
            assertEquals(expected, rule.getOperator() + " " + allowed.replace("true", "T").replace("false", "F"));
        }
    }
}
