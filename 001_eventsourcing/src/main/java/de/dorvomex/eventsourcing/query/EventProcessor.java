package de.dorvomex.eventsourcing.query;

import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;

import java.util.Optional;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * The EventProcessor.
 *
 * @param <T> the type of the aggregate
 *
 */
public interface EventProcessor<T> {

    /**
     * Processes the {@code event} and returns the updated version of the aggregate.
     *
     * @param event the event
     * @param current the aggregate before the event has been consumed
     * @return the aggregate after the event has been consumed
     */
    T process(final ConsumerRecord<Key, Payload> event, Optional<T> current);

}
