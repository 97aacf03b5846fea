/*
 * Checks QueryService built on a SimpleEventProcessor for Item. Each received record updates the
 * state kept per entity id, a tombstone removes that entity, and one TopicUpdateEvent is published
 * per record. The callback copies what it finds in the state into seenByCallback, which shows that
 * callbacks run only after the update has been applied.
 */
package de.dorvomex.eventsourcing.query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.dorvomex.eventsourcing.command.JacksonPayloadMapper;
import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;
import de.dorvomex.eventsourcing.monitor.TopicUpdateEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.context.ApplicationEventPublisher;

public class QueryServiceTest {

    /**
     * The fields are public so that the plain ObjectMapper can read and write Item without getters
     * or setters.
     */
    public static class Item {
        public String id;
        public String name;
    }

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The publisher is a mock so that the published TopicUpdateEvents can be captured and counted.
     */
    private final ApplicationEventPublisher publisher = mock(ApplicationEventPublisher.class);
    private final QueryService<Item> queryService = new QueryService<>(new SimpleEventProcessor<>(objectMapper, Item.class), publisher);
    /** What a callback finds in the state when it is called. */
    private final List<Item> seenByCallback = new ArrayList<>();
    /**
     * On each record, this callback looks up the state entry for the record's entity id.
     */
    private final ConsumerRecordCallback callback = new ConsumerRecordCallback() {
        @Override
        public void onSuccess(final ConsumerRecord<Key, Payload> result) {
            seenByCallback.add(queryService.get(result.key().getEntityId()));
        }

        @Override
        public void onFailure(final Throwable ex) {
        }
    };

    /**
     * Every record goes to topic "items", partition 2. A null name yields a null payload, i.e. a
     * tombstone; otherwise the Item is turned into a Payload by JacksonPayloadMapper.
     */
    private ConsumerRecord<Key, Payload> record(final long offset, final String id, final String name) {
        Payload payload = null;
        if (name != null) {
            final Item item = new Item();
            item.id = id;
            item.name = name;
            payload = new JacksonPayloadMapper<Item>(objectMapper).apply(item);
        }
        return new ConsumerRecord<>("items", 2, offset, Key.of(id), payload);
    }

    @Test
    public void receiveKeepsTheAggregateRemovesItOnTombstoneAndNotifiesAfterTheUpdate() {
        queryService.addCallback(callback);

        queryService.receive(record(0, "1", "Ada"));
        queryService.receive(record(1, "2", "Bob"));
        queryService.receive(record(2, "1", null));

        // Entry 0, from the first record, already sees "Ada", so the state is updated before the
        // callback is called.
        assertThat(seenByCallback.get(0).name).isEqualTo("Ada");
        // Entry 2 sees null for the tombstone, so the removal too happens before the callback is
        // called.
        assertThat(seenByCallback.get(2)).isNull();
        assertThat(queryService.get("1")).isNull();
        assertThat(queryService.getAll()).extracting("name").containsExactly("Bob");
        final ArgumentCaptor<TopicUpdateEvent> events = ArgumentCaptor.forClass(TopicUpdateEvent.class);
        // Three records yield three events; getValue returns the last one captured, which is the
        // one for offset 2.
        verify(publisher, times(3)).publishEvent(events.capture());
        assertThat(events.getValue().getTopic()).isEqualTo("items");
        assertThat(events.getValue().getPartition()).isEqualTo(2);
        assertThat(events.getValue().getOffset()).isEqualTo(2L);
    }

    @Test
    public void removedCallbackIsNotCalled() {
        queryService.addCallback(callback);
        // After removal, the callback is not called, but the record is still applied, as size 1
        // shows.
        queryService.removeCallback(callback);

        queryService.receive(record(0, "1", "Ada"));

        assertThat(seenByCallback).isEmpty();
        assertThat(queryService.size()).isEqualTo(1);
    }
}
