/*
 * Builds the THROTTLE step as a lazy Completable over the connection's network controller.
 */
package com.mineza.policy.kafka.rules.shared.enforcement;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;
import java.time.Duration;
import lombok.experimental.UtilityClass;

/**
 * THROTTLE action: pauses the client's connection.
 */
@UtilityClass
public class ThrottleActions {

    public Completable apply(final KafkaExecutionContext ctx, final int throttleMs) {
        // Nothing pauses until the Completable is subscribed; throttleMs counts milliseconds.
        return Completable.fromRunnable(() -> ctx.networkController().pause(Duration.ofMillis(throttleMs)));
    }
}
