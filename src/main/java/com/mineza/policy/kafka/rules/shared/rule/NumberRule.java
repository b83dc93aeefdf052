package com.mineza.policy.kafka.rules.shared.rule;

import lombok.Getter;
import lombok.Setter;

/**
 * Rule on a numeric field: {@code operator} and {@code threshold} state what is allowed, so
 * {@code LTE 5000} allows values up to 5000.
 */
@Getter
@Setter
public class NumberRule<T extends Number & Comparable<T>> {

    private RuleAction action;
    private ComparisonOperator operator;
    private T threshold;
    /** Value written by OVERRIDE; null leaves the choice to the policy. */
    private T overrideValue;
    /** Pause applied by THROTTLE; null leaves the choice to the policy. */
    private Integer throttleMs;

    public boolean isValid(final T actual) {
        return operator.holds(actual.compareTo(threshold));
    }
}
