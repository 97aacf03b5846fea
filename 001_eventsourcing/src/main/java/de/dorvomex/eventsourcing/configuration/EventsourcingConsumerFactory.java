/*
 * Builds EventsourcingConsumer instances for Spring Kafka listener containers from a private copy
 * of the consumer configuration. Every consumer gets a freshly generated group id, which is passed
 * to the optional TopicsMonitor so it can poll that group's offsets. The client id may also get a
 * per-container suffix. Both createConsumer variants end in createKafkaConsumer(Map), which sets
 * the group id last, so a group id in the given configuration is always replaced.
 */
package de.dorvomex.eventsourcing.configuration;

import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;
import de.dorvomex.eventsourcing.monitor.TopicsMonitor;
import de.dorvomex.eventsourcing.query.EventsourcingConsumer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.Deserializer;
import org.springframework.kafka.core.ClientIdSuffixAware;
import org.springframework.kafka.core.ConsumerFactory;

public class EventsourcingConsumerFactory implements ConsumerFactory<Key, Payload>, ClientIdSuffixAware<Key, Payload> {

    private final Map<String, Object> configs;
    private Deserializer<Key> keyDeserializer;
    private Deserializer<Payload>  valueDeserializer;

    private Optional<TopicsMonitor> topicsMonitor;

    public EventsourcingConsumerFactory(Map<String, Object> configs,
                                        Deserializer<Key> keyDeserializer,
                                        Deserializer<Payload> valueDeserializer,
                                        Optional<TopicsMonitor> topicsMonitor) {
        // Copies the map so that later changes by the caller do not reach consumers created here.
        this.configs = new HashMap<>(configs);
        this.keyDeserializer = keyDeserializer;
        this.valueDeserializer = valueDeserializer;
        this.topicsMonitor = topicsMonitor;
    }

    public Map<String, Object> getConfigurationProperties() {
        return Collections.unmodifiableMap(this.configs);
    }

    @Override
    public EventsourcingConsumer createConsumer() { return createKafkaConsumer();  }

    /**
     * The listener container hands its suffix only to factories that implement
     * ClientIdSuffixAware.
     */
    @Override
    public EventsourcingConsumer createConsumer(final String clientIdSuffix) {
        return createKafkaConsumer(clientIdSuffix);
    }

    protected EventsourcingConsumer createKafkaConsumer() {
        return createKafkaConsumer(configs);
    }

    protected EventsourcingConsumer createKafkaConsumer(String clientIdSuffix) {
        // The suffix is applied only when a client id is configured and a suffix is given; e.g.
        // client.id "orders" with suffix "-1" yields "orders-1". Otherwise the unchanged
        // configuration is used.
        if (configs.containsKey(ConsumerConfig.CLIENT_ID_CONFIG) && clientIdSuffix != null) {
            // Works on a copy so that the shared configuration keeps the base client id for the
            // next consumer.
            Map<String, Object> modifiedClientIdConfigs = new HashMap<>(configs);
            modifiedClientIdConfigs.put(ConsumerConfig.CLIENT_ID_CONFIG, modifiedClientIdConfigs.get(ConsumerConfig.CLIENT_ID_CONFIG) + clientIdSuffix);
            return createKafkaConsumer(modifiedClientIdConfigs);
        } else {
            return createKafkaConsumer();
        }
    }

    protected EventsourcingConsumer createKafkaConsumer(Map<String, Object> configs) {
        // every consumer will receive all of the messages and process them independently.
        String groupId = UUID.randomUUID().toString();
        Map<String, Object> configsWithGroup = new HashMap<>(configs);
        configsWithGroup.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        topicsMonitor.ifPresent(monitor -> monitor.registerGroupId(groupId));
        return new EventsourcingConsumer(configsWithGroup, keyDeserializer, valueDeserializer);
    }

    /**
     * Reads enable.auto.commit: a Boolean is used as is, and a String goes through
     * Boolean.valueOf, where only "true" in any case gives true. A missing value or one of another
     * type defaults to true.
     */
    public boolean isAutoCommit() {
        Object auto = this.configs.get(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG);
        if (auto instanceof Boolean) {
            return (Boolean) auto;
        } else if (auto instanceof String) {
            return Boolean.valueOf((String) auto);
        } else {
            return true;
        }
    }
}
