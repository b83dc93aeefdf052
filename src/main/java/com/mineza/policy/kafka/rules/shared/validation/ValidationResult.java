/*
 * Gathers one request's violations and says whether any asks for FORBID.
 */
package com.mineza.policy.kafka.rules.shared.validation;

import com.mineza.policy.kafka.rules.shared.rule.RuleAction;
import java.util.ArrayList;
import java.util.List;

/**
 * The violations found while checking one request.
 */
public record ValidationResult(List<RuleViolation> violations) {
    /**
     * Starts with a mutable ArrayList, which add needs; a list given directly must accept add too.
     */
    public ValidationResult() {
        this(new ArrayList<>());
    }

    public void add(final RuleViolation violation) {
        violations.add(violation);
    }

    public boolean hasForbid() {
        return violations.stream().anyMatch(v -> v.action() == RuleAction.FORBID);
    }
}
