/*
 * Answers a forbidden request with Kafka's own error response for its API, carrying every
 * violation's message in one exception.
 */
package com.mineza.policy.kafka.rules.shared.enforcement;

import com.mineza.policy.kafka.rules.shared.validation.RuleViolation;
import java.util.List;
import java.util.stream.Collectors;
import lombok.experimental.UtilityClass;
import org.apache.kafka.common.errors.PolicyViolationException;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;

/**
 * Builds the answer to a forbidden request: the request's own error response with POLICY_VIOLATION.
 */
@UtilityClass
public class PolicyViolationResponses {

    public AbstractResponse fromRequest(final AbstractRequest request, final List<RuleViolation> violations) {
        // Messages keep list order, e.g. "a" and "b" give "a, b"; an empty list gives an empty
        // message.
        final String message = violations.stream().map(RuleViolation::message).collect(Collectors.joining(", "));
        // A Fetch request thus gets a FetchResponse.
        return request.getErrorResponse(new PolicyViolationException(message));
    }
}
