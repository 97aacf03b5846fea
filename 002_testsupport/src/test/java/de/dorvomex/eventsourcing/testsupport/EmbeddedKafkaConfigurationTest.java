/*
 * Checks that EmbeddedKafkaConfiguration does not fail the context when the broker cannot be
 * started from spring.kafka.bootstrap-servers. A value without a port is logged as a failure, and
 * refresh still completes.
 */
package de.dorvomex.eventsourcing.testsupport;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

public class EmbeddedKafkaConfigurationTest {

    @Rule
    public final OutputCapture output = new OutputCapture();

    @Test
    public void unparsableBootstrapServersAreLoggedAndTheContextStillStarts() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // addFirst gives this value precedence over any other property source.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                    Collections.singletonMap("spring.kafka.bootstrap-servers", "localhost")));
            context.register(EmbeddedKafkaConfiguration.class);
            context.refresh();

            assertThat(context.isActive()).isTrue();
        }
        // The check runs after the context is closed, on everything printed during the test.
        assertThat(output.toString()).contains("Failed to start EmbeddedKafkaServer with spring.kafka.bootstrap-servers localhost");
    }
}
