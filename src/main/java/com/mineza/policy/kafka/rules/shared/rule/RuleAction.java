package com.mineza.policy.kafka.rules.shared.rule;

/**
 * What a policy does with a request that breaks a rule.
 */
public enum RuleAction {
    /** Answers the request with a policy-violation error instead of forwarding it. */
    FORBID,
    /** Rewrites the offending field before the request is forwarded. */
    OVERRIDE,
    /** Logs the violation and forwards the request unchanged. */
    LOG,
    /** Pauses the client's connection before the request goes on. */
    THROTTLE,
}
