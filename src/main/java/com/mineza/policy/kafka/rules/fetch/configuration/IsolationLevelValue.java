/*
 * Maps the two Kafka isolation levels to their wire byte codes, 0 and 1, and back. fromCode scans
 * the constants and returns null for any other byte, which callers must handle.
 */
package com.mineza.policy.kafka.rules.fetch.configuration;

/**
 * Allowed values for the {@code isolation_level} field of a {@link org.apache.kafka.common.requests.FetchRequest}.
 */
public enum IsolationLevelValue {
    READ_UNCOMMITTED((byte) 0),
    READ_COMMITTED((byte) 1);

    private final byte code;

    IsolationLevelValue(final byte code) {
        this.code = code;
    }

    public byte code() {
        return code;
    }

    public static IsolationLevelValue fromCode(final byte code) {
        for (final IsolationLevelValue v : values()) {
            if (v.code == code) {
                return v;
            }
        }
        return null;
    }
}
