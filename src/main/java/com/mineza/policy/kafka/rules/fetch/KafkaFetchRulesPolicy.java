/*
 * Checks Kafka fetch requests against configured rules for isolation level, min bytes, max wait
 * and max bytes, and lets every other API call through untouched. A request is only checked when
 * one of its topics matches the topic patterns, or when it belongs to a fetch session that an
 * earlier matching fetch recorded. The session ids are kept in a set on the connection context and
 * are filled in by response actions. validate gathers both the violations and the rules that
 * matched. If any violation is a forbid, the request is interrupted. Otherwise
 * applyNonBlockingActions applies override, log and throttle actions in the order the rules
 * matched.
 */
package com.mineza.policy.kafka.rules.fetch;

import com.mineza.policy.kafka.rules.fetch.configuration.IsolationLevelRule;
import com.mineza.policy.kafka.rules.fetch.configuration.IsolationLevelValue;
import com.mineza.policy.kafka.rules.fetch.configuration.KafkaFetchRulesPolicyConfiguration;
import com.mineza.policy.kafka.rules.shared.enforcement.PolicyViolationResponses;
import com.mineza.policy.kafka.rules.shared.enforcement.ThrottleActions;
import com.mineza.policy.kafka.rules.shared.policy.AbstractKafkaRulesPolicy;
import com.mineza.policy.kafka.rules.shared.rule.NumberRule;
import com.mineza.policy.kafka.rules.shared.validation.RuleViolation;
import com.mineza.policy.kafka.rules.shared.validation.ValidationResult;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.reactivex.rxjava3.core.Completable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.FetchMetadata;
import org.apache.kafka.common.requests.FetchRequest;
import org.apache.kafka.common.requests.FetchResponse;

/**
 * Kafka fetch-rules policy. Validates {@link FetchRequest}s against the following rules:
 *
 * <ul>
 *   <li><b>isolation_level</b> — enum validation against {@link IsolationLevelValue}.</li>
 *   <li><b>min_bytes, max_wait_ms, max_bytes</b> — numeric comparison rules.</li>
 * </ul>
 *
 * <p>Validation happens in the request phase only.
 */
@Slf4j
public class KafkaFetchRulesPolicy extends AbstractKafkaRulesPolicy implements KafkaPolicy {

    /** Fallback {@code max_wait_ms} used by OVERRIDE when no override value is configured. */
    private static final int DEFAULT_MAX_WAIT_MS = 500;

    /** Fallback {@code min_bytes} used by OVERRIDE when no override value is configured. */
    private static final int DEFAULT_MIN_BYTES = 1;

    /** Fallback {@code max_bytes} used by OVERRIDE when no override value is configured. */
    private static final int DEFAULT_MAX_BYTES = Integer.MAX_VALUE;

    /** Attribute key for the set of fetch sessions in topic scope, stored on the connection context. */
    private static final String SESSION_SCOPE_ATTR = "kafka-fetch-rules.session-scope";

    /**
     * Never null after construction. A null rule inside it means that check is skipped.
     */
    private final KafkaFetchRulesPolicyConfiguration configuration;

    /**
     * A null configuration gives the parent null topic patterns, and this class falls back to an
     * empty configuration so the getters below still work.
     */
    public KafkaFetchRulesPolicy(final KafkaFetchRulesPolicyConfiguration configuration) {
        super(configuration != null ? configuration.getTopicPatterns() : null);
        this.configuration = configuration != null ? configuration : new KafkaFetchRulesPolicyConfiguration();
    }

    @Override
    public String id() {
        return "kafka-fetch-rules";
    }

    @Override
    public Completable onRequest(final KafkaExecutionContext ctx) {
        // Deferred so that the checks run when the Completable is subscribed, once per
        // subscription, not when onRequest is called.
        return Completable.defer(() -> {
            // Only fetch requests are inspected; every other API key completes at once.
            if (ctx.request().delegate().apiKey() != ApiKeys.FETCH) {
                return Completable.complete();
            }

            final FetchRequest fetchRequest = ctx.request().delegate();
            // Besides deciding scope, this registers a response action that records the session id
            // whenever a listed topic matches.
            if (!topicInScope(fetchRequest, ctx)) {
                log.debug("No topic matched topic patterns — skipping policy");
                return Completable.complete();
            }

            final ValidatedFetch validated = validate(fetchRequest);

            // A single forbid violation decides the outcome: the request is interrupted and no
            // override, log or throttle action for the other matched rules is applied.
            if (validated.result().hasForbid()) {
                return ctx.interruptWith(PolicyViolationResponses.fromRequest(fetchRequest, validated.result().violations()));
            }
            return applyNonBlockingActions(validated, fetchRequest, ctx);
        });
    }

    /**
     * Checks run in a fixed order: isolation level, min_bytes, max_wait_ms, then max_bytes.
     * Actions are applied and throttles chained in that same order. Each failed rule adds a
     * violation and a matching MatchedRule.
     */
    private ValidatedFetch validate(final FetchRequest fetchRequest) {
        final ValidationResult result = new ValidationResult();
        final List<MatchedRule> matched = new ArrayList<>();

        // An isolation byte that is neither known code gives null, so the isolation rule is not
        // checked at all.
        final IsolationLevelValue actualLevel = IsolationLevelValue.fromCode(fetchRequest.data().isolationLevel());
        if (actualLevel != null && configuration.getIsolationLevel() != null) {
            final IsolationLevelRule rule = configuration.getIsolationLevel();
            if (!rule.isValid(actualLevel)) {
                matched.add(new MatchedIsolationLevel(rule, actualLevel));
                result.add(new RuleViolation(rule.getAction(), "isolation_level=" + actualLevel));
            }
        }

        matched.addAll(validateIntegerRule(FetchIntegerField.MIN_BYTES, configuration.getMinBytes(), fetchRequest.data().minBytes(), result));
        matched.addAll(validateIntegerRule(FetchIntegerField.MAX_WAIT_MS, configuration.getMaxWaitMs(), fetchRequest.data().maxWaitMs(), result));
        matched.addAll(validateIntegerRule(FetchIntegerField.MAX_BYTES, configuration.getMaxBytes(), fetchRequest.data().maxBytes(), result));

        return new ValidatedFetch(result, matched);
    }

    /**
     * Returns an empty list when the rule is null or valid. Otherwise it returns one match and
     * adds a violation message shaped as "<FIELD>=<actual> <operator> <threshold>", for example
     * "MAX_WAIT_MS=5000 LT 1000".
     */
    private List<MatchedIntegerRule> validateIntegerRule(
        final FetchIntegerField field,
        final NumberRule<Integer> rule,
        final int actual,
        final ValidationResult result
    ) {
        if (rule != null && !rule.isValid(actual)) {
            result.add(new RuleViolation(rule.getAction(), field + "=" + actual + " " + rule.getOperator() + " " + rule.getThreshold()));
            return List.of(new MatchedIntegerRule(field, rule, actual));
        }
        return List.of();
    }

    private Completable applyNonBlockingActions(
        final ValidatedFetch validated,
        final FetchRequest fetchRequest,
        final KafkaExecutionContext ctx
    ) {
        // Set by any override so that notifyChange is called once, after all edits, rather than
        // once per rule.
        boolean requestMutated = false;
        final List<Completable> throttleActions = new ArrayList<>();

        for (final MatchedRule rule : validated.matchedRules()) {
            // The switch needs no default because MatchedRule is sealed to its two records.
            switch (rule) {
                case MatchedIsolationLevel matched -> {
                    switch (matched.rule().getAction()) {
                        case OVERRIDE -> {
                            // Only two levels exist, so overriding a rejected level means
                            // switching to the other one: READ_UNCOMMITTED becomes READ_COMMITTED,
                            // and any other value becomes READ_UNCOMMITTED.
                            final IsolationLevelValue target =
                                matched.actual() == IsolationLevelValue.READ_UNCOMMITTED
                                    ? IsolationLevelValue.READ_COMMITTED
                                    : IsolationLevelValue.READ_UNCOMMITTED;
                            log.debug(
                                "OVERRIDE isolation_level {} -> {} correlationId={}",
                                matched.actual(),
                                target,
                                ctx.correlationId()
                            );
                            fetchRequest.data().setIsolationLevel(target.code());
                            requestMutated = true;
                        }
                        case LOG ->
                            log.info(
                                "Policy violation with invalid isolationLevel: actual={}, expected={}, correlationId={}",
                                matched.actual(),
                                matched.rule().getExpected(),
                                ctx.correlationId()
                            );
                        // Any other action has no effect on an isolation-level match; this branch
                        // has no throttle case.
                        default -> {
                        }
                    }
                }
                case MatchedIntegerRule matched -> {
                    final NumberRule<Integer> intRule = matched.rule();
                    switch (intRule.getAction()) {
                        case OVERRIDE -> {
                            // Without a configured override value, the field falls back to its
                            // class-level default when the rule allows it, else to the threshold's
                            // nearest allowed value.
                            final int fallback = defaultFor(matched.field());
                            // Worked example for MAX_WAIT_MS with no override value: the fallback
                            // is 500 and is used if the rule accepts it. Otherwise an LT threshold
                            // of 100 gives 99, a GT or NEQ threshold of 100 gives 101, and any
                            // other operator gives 100.
                            final int overrideValue = intRule.getOverrideValue() != null
                                ? intRule.getOverrideValue()
                                : intRule.isValid(fallback) ? fallback : switch (intRule.getOperator()) {
                                    case LT -> intRule.getThreshold() - 1;
                                    case GT, NEQ -> intRule.getThreshold() + 1;
                                    default -> intRule.getThreshold();
                                };
                            log.debug(
                                "OVERRIDE {}={} -> {} correlationId={}",
                                matched.field(),
                                matched.actualValue(),
                                overrideValue,
                                ctx.correlationId()
                            );
                            applyOverride(matched.field(), overrideValue, fetchRequest);
                            requestMutated = true;
                        }
                        case LOG ->
                            log.info(
                                "LOG {}={} {} {} correlationId={}",
                                matched.field(),
                                matched.actualValue(),
                                intRule.getOperator(),
                                intRule.getThreshold(),
                                ctx.correlationId()
                            );
                        // Throttles are only collected here. They run after the loop, so the
                        // request edits happen before any waiting.
                        case THROTTLE -> throttleActions.add(applyThrottleAction(matched, ctx));
                        default -> {
                        }
                    }
                }
            }
        }

        // The delegate was edited in place, so the request wrapper is told once that its content
        // changed.
        if (requestMutated) {
            ctx.request().notifyChange();
        }
        // concat subscribes the throttle actions one after another, in the order the rules
        // matched.
        return throttleActions.isEmpty() ? Completable.complete() : Completable.concat(throttleActions);
    }

    private Completable applyThrottleAction(final MatchedIntegerRule matched, final KafkaExecutionContext ctx) {
        // A THROTTLE rule without throttleMs waits 1000 ms.
        final int throttleMs = matched.rule().getThrottleMs() != null ? matched.rule().getThrottleMs() : 1000;
        log.warn(
            "THROTTLE {}={} {} {} throttleMs={} correlationId={}",
            matched.field(),
            matched.actualValue(),
            matched.rule().getOperator(),
            matched.rule().getThreshold(),
            throttleMs,
            ctx.correlationId()
        );
        return ThrottleActions.apply(ctx, throttleMs);
    }

    private void applyOverride(final FetchIntegerField field, final int value, final FetchRequest fetchRequest) {
        // Writes straight into the FetchRequestData held by the request. The caller is responsible
        // for calling notifyChange.
        switch (field) {
            case MIN_BYTES -> fetchRequest.data().setMinBytes(value);
            case MAX_WAIT_MS -> fetchRequest.data().setMaxWaitMs(value);
            case MAX_BYTES -> fetchRequest.data().setMaxBytes(value);
        }
    }

    /**
     * MAX_BYTES falls back to Integer.MAX_VALUE, used only when the rule allows it.
     */
    private int defaultFor(final FetchIntegerField field) {
        return switch (field) {
            case MIN_BYTES -> DEFAULT_MIN_BYTES;
            case MAX_WAIT_MS -> DEFAULT_MAX_WAIT_MS;
            case MAX_BYTES -> DEFAULT_MAX_BYTES;
        };
    }

    /**
     * Returns {@code true} if the fetch request belongs in scope.
     *
     * <p>If the request lists topics, checks whether any of them matches the configured patterns. For a
     * matching fetch, registers a response action that records the broker-assigned session ID into
     * the connection context.
     *
     * <p>If the request lists no topics, checks whether its session was previously registered as in-scope
     * from a prior fetch.
     */
    private boolean topicInScope(final FetchRequest fetchRequest, final KafkaExecutionContext ctx) {
        // With no patterns configured every fetch is in scope, and no session ids are recorded.
        if (topicScopeFilter.isEmpty()) {
            return true;
        }
        final List<FetchRequestData.FetchTopic> topics = fetchRequest.data().topics();
        // An incremental session fetch may list no topics. Its scope then comes only from a prior
        // fetch that registered the session id.
        if (topics == null || topics.isEmpty()) {
            // A topic-less fetch with no session cannot be tied to any earlier fetch, so it is out
            // of scope.
            final int sessionId = fetchRequest.data().sessionId();
            if (sessionId == FetchMetadata.INVALID_SESSION_ID) {
                return false;
            }
            // The set is absent until the response to some matching fetch on this connection has
            // stored it.
            final Set<Integer> inScopeSessions = ctx
                .connectionContext()
                .getInternalAttribute(SESSION_SCOPE_ATTR);
            return inScopeSessions != null && inScopeSessions.contains(sessionId);
        }
        // One matching topic is enough to put the whole request, with all its fields, in scope.
        final boolean inScope = topics
            .stream()
            .anyMatch(t -> topicScopeFilter.matches(t.topicId(), t.topic(), ctx));
        // Any fetch that matched records its session, including an incremental fetch that adds an
        // in-scope topic. The id is known only once the broker answers.
        if (inScope) {
            // The broker assigns the session id in its response, so the recording is deferred to
            // the response phase.
            ctx.addActionOnResponse(responseCtx ->
                Completable.fromRunnable(() -> {
                    final AbstractResponse response = responseCtx.response().delegate();
                    // A response of any other type carries no fetch session and is ignored.
                    if (!(response instanceof FetchResponse fetchResponse)) {
                        return;
                    }
                    final int assignedSessionId = fetchResponse.data().sessionId();
                    // The broker opened no session, so there is nothing to remember for later
                    // topic-less fetches.
                    if (assignedSessionId == FetchMetadata.INVALID_SESSION_ID) {
                        return;
                    }
                    Set<Integer> sessions = responseCtx
                        .connectionContext()
                        .getInternalAttribute(SESSION_SCOPE_ATTR);
                    // Double-checked creation under the connection context's monitor, so that
                    // concurrent responses on one connection create and store a single set instead
                    // of replacing one another's.
                    if (sessions == null) {
                        synchronized (responseCtx.connectionContext()) {
                            sessions = responseCtx.connectionContext().getInternalAttribute(SESSION_SCOPE_ATTR);
                            if (sessions == null) {
                                // A concurrent key set, because ids may be added from several
                                // response actions while other requests read the set.
                                sessions = ConcurrentHashMap.newKeySet();
                                responseCtx.connectionContext().setInternalAttribute(SESSION_SCOPE_ATTR, sessions);
                            }
                        }
                    }
                    // Ids are only ever added here; nothing in this class removes them.
                    sessions.add(assignedSessionId);
                })
            );
        }
        return inScope;
    }

    /**
     * The constant names also appear as the field name in violation and log messages.
     */
    private enum FetchIntegerField {
        MIN_BYTES,
        MAX_WAIT_MS,
        MAX_BYTES,
    }

    /**
     * Sealed so that the pattern switch over matched rules stays exhaustive.
     */
    private sealed interface MatchedRule permits MatchedIsolationLevel, MatchedIntegerRule {}

    private record MatchedIsolationLevel(IsolationLevelRule rule, IsolationLevelValue actual) implements MatchedRule {}

    private record MatchedIntegerRule(FetchIntegerField field, NumberRule<Integer> rule, int actualValue) implements MatchedRule {}

    /**
     * Pairs the violations with the rules that caused them, so the action phase can apply each
     * action without re-checking.
     */
    private record ValidatedFetch(ValidationResult result, List<MatchedRule> matchedRules) {}
}
