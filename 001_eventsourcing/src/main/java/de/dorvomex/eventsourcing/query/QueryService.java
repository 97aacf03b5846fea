package de.dorvomex.eventsourcing.query;

import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;
import de.dorvomex.eventsourcing.monitor.TopicUpdateEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.kafka.annotation.KafkaListener;

/**
 * Query Service for storing and retrieving the state built from the events consumed from kafka.
 */
public class QueryService<T>  {

    private static final Logger LOG = LoggerFactory.getLogger(QueryService.class);

    /**
     * Keyed by the value from keyForEntity; 1000 is only the initial capacity, not a limit.
     */
    private final ConcurrentMap<String, T> state = new ConcurrentHashMap<>(1000);
    /**
     * Copy-on-write so callbacks may be added or removed while a notification is running; each
     * notification iterates a snapshot.
     */
    private final List<ConsumerRecordCallback> callbacks = new CopyOnWriteArrayList<>();
    private final EventProcessor<T> eventProcessor;
    private final ApplicationEventPublisher eventPublisher;

    public QueryService(final EventProcessor<T> eventProcessor, final ApplicationEventPublisher eventPublisher) {
        this.eventProcessor = eventProcessor;
        this.eventPublisher = eventPublisher;
    }

    public QueryService(final EventProcessor<T> eventProcessor) {
        this.eventProcessor = eventProcessor;
        this.eventPublisher = null;
    }

    /**
     * Adds the {@code callback} to the list of callbacks.<br>
     * All registered #{@link ConsumerRecordCallback} are notified by {@link #notifyCallbacks(ConsumerRecord)}
     * when there are new data to deliver.
     *
     * @param callback the callback to notify when new data were received from kafka
     */
    public final void addCallback(final ConsumerRecordCallback callback) {
        callbacks.add(callback);
        LOG.trace("Registered Callback #{}", callbacks.size());
    }

    /**
     * Removes the {@code callback} from the list of callbacks.<br>
     * All registered #{@link ConsumerRecordCallback} are notified by {@link #notifyCallbacks(ConsumerRecord)}
     * when there are new data to deliver.
     *
     * @param callback the callback to remove from the list and stop calling when the given type of
     *                 data was received from kafka
     *
     */
    public final void removeCallback(final ConsumerRecordCallback callback) {
        callbacks.remove(callback);
        LOG.trace("Unregistered Callback. #{} remaining.", callbacks.size());
    }


    /**
     * Method called by Spring Kafka if a payload was successfully consumed by the KafkaListener and used to update
     * the application state.
     *
     * @param consumerRecord the {@code ConsumerRecord<Key,Payload>} from kafka
     *
     */
    @KafkaListener(topics = "${eventsourcing.topics.default}")
    public void receive(final ConsumerRecord<Key, Payload> consumerRecord) {
        final Key key = consumerRecord.key();

        if (consumerRecord.value() != null) {
            // compute runs process atomically per key, so concurrent events for one entity are
            // applied in turn; a null result from process removes the entry.
            this.state.compute(keyForEntity(consumerRecord), (x, existing) -> eventProcessor.process(consumerRecord, Optional.ofNullable(existing)));
        } else {
            // A record with a null value is treated as a deletion of that entity.
            this.state.remove(keyForEntity(consumerRecord));
        }

        LOG.info("Received key='{}', payload='{}', partition='{}', offset='{}', event='{}'",
                key, consumerRecord.value(), consumerRecord.partition(), consumerRecord.offset(), consumerRecord);

        // Callbacks run after the state update, so a callback calling get sees the new aggregate.
        // An exception from one callback skips the remaining callbacks and the event publication.
        notifyCallbacks(consumerRecord);
        if (eventPublisher != null) {
            eventPublisher.publishEvent(new TopicUpdateEvent(consumerRecord));
        }
    }

    /**
     * A record without a key fails here with a NullPointerException; subclasses may override this
     * to key the state differently.
     */
    protected String keyForEntity(final ConsumerRecord<Key, Payload> consumerRecord) {
        return consumerRecord.key().getEntityId();
    }

    /**
     * Notifies the registered callbacks {@link ConsumerRecordCallback#onSuccess(ConsumerRecord)} with the
     * {@code ConsumerRecord<Key,Payload>}.
     *
     * @param consumerRecord the {@code ConsumerRecord<Key,Payload>} from kafka
     */
    private void notifyCallbacks(ConsumerRecord<Key, Payload> consumerRecord) {
        callbacks.forEach(c -> c.onSuccess(consumerRecord));
    }

    public final T get(String id) {
        return this.state.get(id);
    }

    public final Collection<T> getAll() {
        // This is a read-only live view of the map, so it reflects later updates instead of being
        // a copy.
        return Collections.unmodifiableCollection(this.state.values());
    }

    public final int size() {
        return this.state.size();
    }

    public final void deleteAll() {
        // Clears only the state; registered callbacks stay in place.
        this.state.clear();
    }

}
