/*
 * Sends four commands through the example's beans and waits on one LatchedCallback for all four
 * records. It then checks that the last record is the tombstone for "1", that only the patched "2"
 * remains, and, by polling, that the monitor reaches lag 0 within 30 seconds.
 */
package de.dorvomex.eventsourcing.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import de.dorvomex.eventsourcing.command.CommandService;
import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;
import de.dorvomex.eventsourcing.monitor.TopicsMonitor;
import de.dorvomex.eventsourcing.query.LatchedCallback;
import de.dorvomex.eventsourcing.query.QueryService;

import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The whole round trip on the embedded broker, through the example's own wiring.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class)
public class ExampleApplicationTest {

    @Autowired
    private CommandService<Person> commandService;
    @Autowired
    private QueryService<Person> queryService;
    @Autowired
    private TopicsMonitor topicsMonitor;
    @Value("${eventsourcing.topics.default}")
    private String topic;

    @Test
    public void commandsReachTheQueryStateAndTheMonitorCatchesUp() throws Exception {
        // The count is 4 because each of the four commands below produces exactly one record
        // through PersonCommandFactory.
        final LatchedCallback callback = new LatchedCallback(4);
        // The callback is added before anything is sent, so none of the four records is missed.
        queryService.addCallback(callback);

        commandService.put(new Person("1", "Ada"));
        commandService.put(new Person("2", "Bob"));
        // The patch writes the same full-state event as a put, so it replaces the name with
        // "Bobby".
        commandService.patch(new Person("2", "Bobby"));
        // The delete sends a tombstone, which removes "1" from the query state.
        commandService.delete("1");
        // await returns the record that brought the count to 4.
        final ConsumerRecord<Key, Payload> last = callback.await(30, TimeUnit.SECONDS);

        assertThat(last.key()).isEqualTo(Key.of("1"));
        assertThat(last.value()).isNull();
        // "1" is gone after its tombstone, and "2" holds the patched name.
        assertThat(queryService.getAll()).extracting("id", "name").containsExactly(tuple("2", "Bobby"));
        final long deadline = System.currentTimeMillis() + 30_000;
        // Lag stays non-zero until the group's commit of the last record has been fetched, so it
        // is polled for up to 30 seconds.
        while (topicsMonitor.lag(topic) != 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertThat(topicsMonitor.lag(topic)).isEqualTo(0);
        assertThat(topicsMonitor.isUpToDate(topic)).isTrue();
    }
}
