/*
 * Holds the fetch policy settings bound from JSON, ignoring unknown properties, with
 * Lombok-generated getters and setters. Each rule field may be left null, in which case the policy
 * skips that check. Topic patterns come from the parent configuration.
 */
package com.mineza.policy.kafka.rules.fetch.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mineza.policy.kafka.rules.shared.policy.KafkaRulesPolicyConfiguration;
import com.mineza.policy.kafka.rules.shared.rule.NumberRule;

import io.gravitee.policy.api.PolicyConfiguration;

import lombok.Getter;
import lombok.Setter;

/**
 * Configuration for {@code kafka-fetch-rules} policy.
 *
 * <p>Inherits <b>topicPatterns</b> from {@link KafkaRulesPolicyConfiguration}.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class KafkaFetchRulesPolicyConfiguration extends KafkaRulesPolicyConfiguration implements PolicyConfiguration {

    private IsolationLevelRule isolationLevel;
    private NumberRule<Integer> minBytes;
    private NumberRule<Integer> maxWaitMs;
    private NumberRule<Integer> maxBytes;
}
