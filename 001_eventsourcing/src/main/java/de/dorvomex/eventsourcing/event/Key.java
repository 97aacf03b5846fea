/*
 * Message key that identifies an entity by its id plus optional named parts. In JSON the parts are
 * not nested but written as extra top-level properties next to entityId, and on reading, every
 * unknown property goes into parts. The parts live in a TreeMap, so iteration, toString, equality
 * and JSON output follow key order whatever the insertion order.
 */
package de.dorvomex.eventsourcing.event;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.NotEmpty;

public class Key {

    @NotBlank
    private String entityId;

    @NotEmpty
    private SortedMap<String,String> parts = new TreeMap<>();

    /**
     * Used by Jackson when reading: entityId and parts start empty until the properties are bound.
     */
    Key() {
        entityId = "";
    }

    private Key(final String entityId, final String k1, final String v1, final String... more) {
        List<String> keyValues = Arrays.asList(more);
        // Extra arguments must come in key/value pairs. For example, of("7", "a", "1", "b", "2")
        // stores {a=1, b=2}, while an odd count throws before anything is stored. A repeated key
        // keeps its last value.
        if (keyValues.size() % 2 != 0) {
            throw new IllegalArgumentException("number of key-values must be even");
        }
        this.entityId = entityId;
        parts.put(k1, v1);
        for (int i=0; i<keyValues.size()/2; i++) {
            parts.put(keyValues.get(2*i), keyValues.get(2*i+1));
        }

    }

    private Key(final String entityId, final Map<String, String> parts) {
        this.entityId = entityId;
        // Copies the given map; a null key in it throws, because TreeMap rejects null keys.
        this.parts.putAll(parts);
    }

    public static Key of(final String entityId) {
        return new Key(entityId, Collections.emptyMap());
    }

    public static Key of(final String entityId, final String key, final String value) {
        return new Key(entityId, key, value);
    }

    public static Key of(final String entityId, final String k1, final String v1, final String ...more) {
        return new Key(entityId, k1, v1, more);
    }

    public static Key of(final String entityId, final Map<String, String> parts) {
        return new Key(entityId, parts);
    }

    /**
     * Kept out of JSON, so no "complex" property is written and later read back into parts by the
     * any-setter.
     */
    @JsonIgnore
    public boolean isComplex() {
        return parts.size() > 0;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(final String entityId) {
        this.entityId = entityId;
    }

    @JsonAnyGetter
    public Map<String,String> getParts() {
        return parts;
    }

    @JsonAnySetter
    public void setParts(final String key, final String value) {
        parts.put(key, value);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Key key1 = (Key) o;
        return Objects.equals(entityId, key1.entityId) &&
                Objects.equals(parts, key1.parts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId, parts);
    }

    @Override
    public String toString() {
        return "{" +
                "entityId='" + entityId + '\'' +
                ", parts=" + parts +
                '}';
    }
}
