/*
 * Turns each event's payload into a new instance of the target type with Jackson. It ignores the
 * current aggregate, so the result reflects only the latest event.
 */
package de.dorvomex.eventsourcing.query;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;

import java.util.Optional;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public class SimpleEventProcessor<T> implements EventProcessor<T> {

    private final ObjectMapper objectMapper;
    private final Class<T> targetType;

    public SimpleEventProcessor(final ObjectMapper objectMapper,
                         final Class<T> type) {
        this.objectMapper = objectMapper;
        this.targetType = type;
    }

    @Override
    public T process(ConsumerRecord<Key, Payload> event, Optional<T> current) {
        // Jackson's convertValue copies the payload's properties into a new targetType instance.
        return objectMapper.convertValue(event.value(), targetType);
    }
}
