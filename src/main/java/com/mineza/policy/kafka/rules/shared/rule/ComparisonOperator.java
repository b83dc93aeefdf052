package com.mineza.policy.kafka.rules.shared.rule;

/**
 * Comparison of an actual value against a rule's threshold, read as {@code actual <operator> threshold}.
 */
public enum ComparisonOperator {
    LT,
    LTE,
    GT,
    GTE,
    EQ,
    NEQ;

    /**
     * Returns whether the comparison holds, given {@code actual.compareTo(threshold)}.
     */
    public boolean holds(final int comparison) {
        return switch (this) {
            case LT -> comparison < 0;
            case LTE -> comparison <= 0;
            case GT -> comparison > 0;
            case GTE -> comparison >= 0;
            case EQ -> comparison == 0;
            case NEQ -> comparison != 0;
        };
    }
}
