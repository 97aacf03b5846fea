/*
 * Converts any object to a Payload with Jackson's convertValue, which serializes the object and
 * binds the result to Payload; shapes that do not fit raise IllegalArgumentException.
 */
package de.dorvomex.eventsourcing.command;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.dorvomex.eventsourcing.event.Payload;

import java.util.function.Function;

public class JacksonPayloadMapper<T> implements Function<T, Payload> {

    private final ObjectMapper objectMapper;

    public JacksonPayloadMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public Payload apply(T t) {
        return objectMapper.convertValue(t, Payload.class);
    }
}
