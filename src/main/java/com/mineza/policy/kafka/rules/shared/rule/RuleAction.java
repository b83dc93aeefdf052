package com.mineza.policy.kafka.rules.shared.rule;

/**
 * What a policy does with a request that breaks a rule: answer it with a policy-violation error,
 * rewrite the field, log it, or pause the client's connection.
 */
public enum RuleAction {
    FORBID,
    OVERRIDE,
    LOG,
    THROTTLE,
}
