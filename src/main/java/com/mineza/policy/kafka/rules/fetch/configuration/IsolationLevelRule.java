package com.mineza.policy.kafka.rules.fetch.configuration;

import com.mineza.policy.kafka.rules.shared.rule.EnumValueRule;

/**
 * Configuration for the {@code isolation_level} rule.
 *
 * <p>Inherits {@code action} and {@code expected} from {@link EnumValueRule}. The configured value
 * should be one of {@code "READ_UNCOMMITTED"} or {@code "READ_COMMITTED"} (see {@link IsolationLevelValue}).
 */
public class IsolationLevelRule extends EnumValueRule<IsolationLevelValue> {}
