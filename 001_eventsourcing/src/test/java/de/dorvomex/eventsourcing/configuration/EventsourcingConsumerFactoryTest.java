/*
 * Checks how EventsourcingConsumerFactory builds consumers. A subclass records, in the created
 * list, the configs each new consumer was made from, together with the group id read back from
 * that consumer. One test runs a container with two consumers and checks the client-id suffixes,
 * that the two group ids differ and that both are registered with the mocked TopicsMonitor. The
 * other tests call createConsumer directly to check the suffix rule, and check how the auto-commit
 * setting is read.
 */
package de.dorvomex.eventsourcing.configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;
import de.dorvomex.eventsourcing.monitor.TopicsMonitor;
import de.dorvomex.eventsourcing.query.EventsourcingConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.junit.Test;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.config.ContainerProperties;
import org.springframework.kafka.support.serializer.JsonDeserializer;

public class EventsourcingConsumerFactoryTest {

    private final TopicsMonitor monitor = mock(TopicsMonitor.class);
    /** The configs of each consumer created. */
    private final List<Map<String, Object>> created = new ArrayList<>();

    private EventsourcingConsumerFactory factory(final Map<String, Object> extraConfigs) {
        // The configs are copied because the given maps come from Collections.singletonMap or
        // emptyMap, which cannot take the added bootstrap server.
        final Map<String, Object> configs = new HashMap<>(extraConfigs);
        // Nothing listens there: the consumers are only created, never connected.
        configs.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9");
        // The monitor is passed wrapped in Optional.of, so the factory has a monitor to register
        // each new group with.
        return new EventsourcingConsumerFactory(configs, new JsonDeserializer<>(Key.class),
                new JsonDeserializer<>(Payload.class), Optional.of(monitor)) {
            @Override
            protected EventsourcingConsumer createKafkaConsumer(final Map<String, Object> configs) {
                // The group id is read from the consumer that was actually created and written
                // into a copy of the configs, so the recorded map shows the group that consumer
                // uses, whatever the passed configs held.
                final EventsourcingConsumer consumer = super.createKafkaConsumer(configs);
                final Map<String, Object> used = new HashMap<>(configs);
                used.put(ConsumerConfig.GROUP_ID_CONFIG, consumer.getGroupId());
                created.add(used);
                return consumer;
            }
        };
    }

    @Test
    public void containerConsumersGetTheSuffixedClientIdAndEachANewRegisteredGroup() {
        final ConcurrentMessageListenerContainer<Key, Payload> container = new ConcurrentMessageListenerContainer<>(
                factory(Collections.singletonMap(ConsumerConfig.CLIENT_ID_CONFIG, "svc")), new ContainerProperties("t"));
        // Concurrency 2 makes the container create two consumers through the factory, one per
        // child container.
        container.setConcurrency(2);
        // The container needs a listener before it can start; this one does nothing, because no
        // records are expected.
        container.setupMessageListener((MessageListener<Key, Payload>) record -> { });
        // Starting is what creates the consumers, and stopping straight away is enough, since only
        // their configs are checked.
        container.start();
        container.stop();

        // The suffixes "-0" and "-1" are appended to the configured "svc"; the order in which the
        // consumers are created is not asserted.
        assertThat(created).extracting(ConsumerConfig.CLIENT_ID_CONFIG).containsExactlyInAnyOrder("svc-0", "svc-1");
        final Object group0 = created.get(0).get(ConsumerConfig.GROUP_ID_CONFIG);
        final Object group1 = created.get(1).get(ConsumerConfig.GROUP_ID_CONFIG);
        // Each consumer is given a new group of its own rather than a shared one.
        assertThat(group0).isNotEqualTo(group1);
        verify(monitor).registerGroupId((String) group0);
        verify(monitor).registerGroupId((String) group1);
    }

    @Test
    public void suffixIsAppendedOnlyToAConfiguredClientId() {
        // With no client id configured, the suffix "-1" has nothing to be appended to, so no
        // client id appears in the configs.
        factory(Collections.emptyMap()).createConsumer("-1").close();
        // A null suffix leaves the configured "svc" unchanged.
        factory(Collections.singletonMap(ConsumerConfig.CLIENT_ID_CONFIG, "svc")).createConsumer(null).close();

        // Index 0 and index 1 follow the order of the two createConsumer calls above.
        assertThat(created.get(0)).doesNotContainKey(ConsumerConfig.CLIENT_ID_CONFIG);
        assertThat(created.get(1)).containsEntry(ConsumerConfig.CLIENT_ID_CONFIG, "svc");
    }

    @Test
    public void autoCommitReadsBooleanOrStringAndDefaultsToTrue() {
        // A Boolean false and the String "false" are both read as false, and when the setting is
        // absent, auto-commit is taken to be on.
        assertThat(factory(Collections.singletonMap(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false)).isAutoCommit()).isFalse();
        assertThat(factory(Collections.singletonMap(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false")).isAutoCommit()).isFalse();
        assertThat(factory(Collections.emptyMap()).isAutoCommit()).isTrue();
    }
}
