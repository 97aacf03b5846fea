/*
 * Wraps a Kafka consumer that reads records with Key keys and Payload values. At construction it
 * also records the consumer group id taken from its configuration map, so callers can ask which
 * group it joined.
 */
package de.dorvomex.eventsourcing.query;

import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * EventsourcingConsumer is a KafkaConsumer with <Key, Payload> key-value types.
 */
public class EventsourcingConsumer extends KafkaConsumer<Key, Payload> {

    private final String groupId;

    public EventsourcingConsumer(final Map<String, Object> configs,
                                 final Deserializer<Key> keyDeserializer,
                                 final Deserializer<Payload> valueDeserializer) {
        super(configs, keyDeserializer, valueDeserializer);
        // A configs map without the group id entry fails here with a NullPointerException.
        this.groupId = configs.get(ConsumerConfig.GROUP_ID_CONFIG).toString();
    }

    public String getGroupId() {
        return groupId;
    }

}
