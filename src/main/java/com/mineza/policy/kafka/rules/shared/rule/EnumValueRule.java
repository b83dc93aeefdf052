package com.mineza.policy.kafka.rules.shared.rule;

import lombok.Getter;
import lombok.Setter;

/**
 * Rule that allows a single value of an enum field.
 */
@Getter
@Setter
public class EnumValueRule<E extends Enum<E>> {

    private RuleAction action;
    private E expected;

    public boolean isValid(final E actual) {
        return actual == expected;
    }
}
