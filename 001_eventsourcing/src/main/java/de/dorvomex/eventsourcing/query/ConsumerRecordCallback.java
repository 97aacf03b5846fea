package de.dorvomex.eventsourcing.query;

import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.util.concurrent.ListenableFutureCallback;

/**
 * Callback to be fired as soon as events are received from kafka.
 */
public interface ConsumerRecordCallback extends ListenableFutureCallback<ConsumerRecord<Key, Payload>> {
}
