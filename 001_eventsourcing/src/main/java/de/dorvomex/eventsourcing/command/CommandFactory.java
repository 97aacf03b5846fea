/*
 * Contract that turns an entity, or an entity id for deletion, into the commands that
 * CommandService sends.
 */
package de.dorvomex.eventsourcing.command;

import java.util.List;

public interface CommandFactory<T> {

    List<Command> putEventsFor(T entity);

    default List<Command> patchEventsFor(T entity) {
        throw new UnsupportedOperationException("PATCH is not supported");
    }

    List<Command> deleteEventsFor(String entityId);

}
