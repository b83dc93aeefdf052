package com.mineza.policy.kafka.rules.shared.policy;

import java.util.List;
import lombok.Getter;
import lombok.Setter;

/**
 * Configuration shared by the Kafka rules policies.
 */
@Getter
@Setter
public class KafkaRulesPolicyConfiguration {

    /** Java regular expressions matched against whole topic names; none puts every topic in scope. */
    private List<String> topicPatterns;
}
