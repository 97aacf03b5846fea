package de.dorvomex.eventsourcing.example;

import de.dorvomex.eventsourcing.command.Command;
import de.dorvomex.eventsourcing.command.CommandFactory;
import de.dorvomex.eventsourcing.command.JacksonPayloadMapper;
import de.dorvomex.eventsourcing.event.Key;

import java.util.Collections;
import java.util.List;

/**
 * One event per command, keyed by the person's id; a delete is a tombstone.
 */
public class PersonCommandFactory implements CommandFactory<Person> {

    private final String topic;
    private final JacksonPayloadMapper<Person> payloadMapper;

    public PersonCommandFactory(final String topic, final JacksonPayloadMapper<Person> payloadMapper) {
        this.topic = topic;
        this.payloadMapper = payloadMapper;
    }

    @Override
    public List<Command> putEventsFor(final Person entity) {
        return Collections.singletonList(new Command(topic, Key.of(entity.getId()), payloadMapper.apply(entity)));
    }

    /**
     * Each payload carries the full state, so a patch writes the same event as a put.
     */
    @Override
    public List<Command> patchEventsFor(final Person entity) {
        return putEventsFor(entity);
    }

    @Override
    public List<Command> deleteEventsFor(final String entityId) {
        return Collections.singletonList(new Command(topic, Key.of(entityId), null));
    }
}
