package de.dorvomex.eventsourcing.command;

import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;

/**
 * One event to send: the topic, its key and its payload. A null payload is sent as a tombstone.
 */
public class Command {

    private final String topic;
    private final Key key;
    private final Payload payload;

    public Command(final String topic, final Key key, final Payload payload) {
        this.topic = topic;
        this.key = key;
        this.payload = payload;
    }

    public String getTopic() {
        return topic;
    }

    public Key getKey() {
        return key;
    }

    public Payload getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "{" +
                "topic='" + topic + '\'' +
                ", key=" + key +
                ", payload=" + payload +
                '}';
    }
}
