/*
 * Publishes entity changes to Kafka. put, patch and delete each ask the CommandFactory for a list
 * of commands and pass them one by one to the KafkaTemplate, taking each message's key and topic
 * from its command. Messages are handed to the template in list order, and the returned send
 * results are not awaited.
 */
package de.dorvomex.eventsourcing.command;

import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.kafka.support.KafkaNull;
import org.springframework.messaging.support.MessageBuilder;

public class CommandService<T> {
    private static final Logger LOG = LoggerFactory.getLogger(CommandService.class);

    private final KafkaTemplate<Key, Payload> kafka;
    private final CommandFactory<T> commandFactory;

    public CommandService(KafkaTemplate<Key, Payload> eventKafkaTemplate,
                          CommandFactory<T> commandFactory) {
        this.kafka = eventKafkaTemplate;
        this.commandFactory = commandFactory;
    }

    /**
     * Sends in list order; an empty list sends nothing.
     */
    protected void send(List<Command> commands) {
        commands.forEach(this::send);
    }

    protected void send(Command command) {
        LOG.info("Sending event='{}'", command);
        // A null payload is sent as KafkaNull because MessageBuilder refuses a null payload; Kafka
        // then stores a null value for the key, which marks it as deleted (a tombstone).
        if (command.getPayload() == null) {
            kafka.send(MessageBuilder.withPayload(KafkaNull.INSTANCE)
                    .setHeader(KafkaHeaders.MESSAGE_KEY, command.getKey())
                    .setHeader(KafkaHeaders.TOPIC, command.getTopic())
                    .build());
        } else {
            kafka.send(MessageBuilder.withPayload(command.getPayload())
                    .setHeader(KafkaHeaders.MESSAGE_KEY, command.getKey())
                    .setHeader(KafkaHeaders.TOPIC, command.getTopic())
                    .build());
        }
    }

    public void put(T entity) {
        send(commandFactory.putEventsFor(entity));
    }

    /**
     * Throws UnsupportedOperationException unless the factory overrides patchEventsFor.
     */
    public void patch(T entity) {
        send(commandFactory.patchEventsFor(entity));
    }

    public void delete(String entityId) {
        send(commandFactory.deleteEventsFor(entityId));
    }
}
