/*
 * Checks CommandService against a MockProducer. The anonymous CommandFactory turns a put into two
 * commands, for topics "a" and "b", and a delete into one tombstone; the producer's history then
 * shows what was sent and in which order. A second test shows that patch fails when the factory
 * does not override patchEventsFor, and that nothing is sent in that case.
 */
package de.dorvomex.eventsourcing.command;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.Test;
import org.springframework.kafka.core.KafkaTemplate;

public class CommandServiceTest {

    /**
     * With autoComplete set to true, each send completes at once, so history() already holds every
     * record when put and delete return.
     */
    private final MockProducer<Key, Payload> producer = new MockProducer<>(true, null, null);
    /**
     * The producer factory lambda hands back the same MockProducer every time, so all sends land
     * in one history.
     */
    private final CommandService<Payload> commandService = new CommandService<>(new KafkaTemplate<>(() -> producer),
            new CommandFactory<Payload>() {
                @Override
                public List<Command> putEventsFor(final Payload entity) {
                    // The "b" command's key carries an extra part n=2, so the assertion also
                    // checks that multi-part keys reach the producer unchanged.
                    return Arrays.asList(new Command("a", Key.of("1"), entity), new Command("b", Key.of("1", "n", "2"), entity));
                }

                @Override
                public List<Command> deleteEventsFor(final String entityId) {
                    // A null payload makes this command a tombstone for the entity's key.
                    return Collections.singletonList(new Command("a", Key.of(entityId), null));
                }
            });

    @Test
    public void putSendsAllCommandsInOrderAndDeleteSendsATombstone() {
        final Payload payload = new Payload();
        payload.put("name", "Ada");

        commandService.put(payload);
        commandService.delete("1");

        final List<ProducerRecord<Key, Payload>> records = producer.history();
        // The three records appear in send order: first both put commands in the order the factory
        // listed them, then the delete's tombstone.
        assertThat(records).extracting("topic", "key", "value").containsExactly(
                tuple("a", Key.of("1"), payload), tuple("b", Key.of("1", "n", "2"), payload), tuple("a", Key.of("1"), null));
    }

    @Test
    public void patchWithoutOverrideIsNotSupported() {
        assertThatThrownBy(() -> commandService.patch(new Payload()))
                .isInstanceOf(UnsupportedOperationException.class).hasMessage("PATCH is not supported");
        assertThat(producer.history()).isEmpty();
    }
}
