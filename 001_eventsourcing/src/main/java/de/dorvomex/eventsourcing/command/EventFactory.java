/*
 * Turns an entity into the events that a write operation produces; implementers must supply put
 * and delete, while create and patch fail unless overridden.
 */
package de.dorvomex.eventsourcing.command;

import de.dorvomex.eventsourcing.event.Event;

import java.util.List;

public interface EventFactory<T> {

    default List<Event> createEventsFor(T entity) {
        throw new UnsupportedOperationException("CREATE is not supported");
    }

    List<Event> putEventsFor(T entity);

    default List<Event> patchEventsFor(T entity) {
        throw new UnsupportedOperationException("PATCH is not supported");
    }

    /**
     * Delete works from the key alone, without an entity.
     */
    List<Event> deleteEventsFor(String key);
}
