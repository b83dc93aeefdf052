package com.mineza.policy.kafka.rules.shared.validation;

import com.mineza.policy.kafka.rules.shared.rule.RuleAction;

/**
 * A broken rule: the action it asks for and a message naming the field and value.
 */
public record RuleViolation(RuleAction action, String message) {}
