/*
 * Checks the query LatchedCallback: each onSuccess counts down, and await hands back the last
 * record counted. Failures do not count, so with only one of two successes, a timed await throws
 * TimeoutException.
 */
package de.dorvomex.eventsourcing.query;

import static org.assertj.core.api.Assertions.assertThat;

import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.Test;

public class LatchedCallbackTest {

    private final ConsumerRecord<Key, Payload> first = new ConsumerRecord<>("t", 0, 0, Key.of("1"), new Payload());
    /**
     * The second record is a tombstone for the same key, at the next offset.
     */
    private final ConsumerRecord<Key, Payload> second = new ConsumerRecord<>("t", 0, 1, Key.of("1"), null);

    @Test
    public void awaitReturnsTheLastOfTheCountedRecords() throws Exception {
        final LatchedCallback callback = new LatchedCallback(2);
        callback.onSuccess(first);
        callback.onSuccess(second);

        // isSameAs requires the very record instance passed to the second onSuccess, not just an
        // equal one.
        assertThat(callback.await()).isSameAs(second);
    }

    @Test(expected = TimeoutException.class)
    public void awaitTimesOutWhenTooFewRecordsCome() throws Exception {
        final LatchedCallback callback = new LatchedCallback(2);
        callback.onSuccess(first);
        callback.onFailure(new IllegalStateException("failures do not count"));

        // The short timeout keeps the failing wait brief.
        callback.await(50, TimeUnit.MILLISECONDS);
    }
}
