package de.dorvomex.eventsourcing.event;

import java.util.LinkedHashMap;

/**
 * The value of an event: a JSON object of named values. Jackson converts any entity into it and
 * back, and the JSON (de)serializers write and read it as an object.
 */
public class Payload extends LinkedHashMap<String, Object> {
}
