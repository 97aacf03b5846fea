package de.dorvomex.eventsourcing.testsupport;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration that starts the embedded kafka server in tests.
 * The port is taken from the spring.kafka.bootstrap-servers property, e.g. in application.properties:
 * <p>
 * <pre><code>spring.kafka.bootstrap-servers=localhost:29090</code></pre>
 * <p>
 * Failures to start the server are logged, not thrown.
 */
@Configuration
public class EmbeddedKafkaConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(EmbeddedKafkaConfiguration.class);

    @Value("${spring.kafka.bootstrap-servers}")
    private String bootstrapServers;

    @PostConstruct
    public void startEmbeddedKafka() {
        try {
            // Only the text after the first colon is used: "localhost:29090" gives port 29090, but
            // a list like "a:1,b:2" gives "1,b" and fails to parse.
            final String[] split = bootstrapServers.split(":");
            EmbeddedKafkaServer.init(Integer.valueOf(split[1]));
        } catch (RuntimeException e) {
            LOG.error("Failed to start EmbeddedKafkaServer with spring.kafka.bootstrap-servers {}: {}", bootstrapServers, e.getMessage());
        }
    }
}
