/*
 * Checks Key's JSON form as written by the producer configuration's key serializer and read back
 * by a JsonDeserializer, that Key.of rejects a name without a value, and that the named parts take
 * part in equals.
 */
package de.dorvomex.eventsourcing.event;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.dorvomex.eventsourcing.configuration.KafkaProducerConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.springframework.kafka.support.serializer.JsonDeserializer;

public class KeyTest {

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Test
    public void partsAreTopLevelJsonFieldsAndAreReadBack() {
        // "1" is the entity id; the remaining arguments are the name/value pairs b=2 and a=1.
        final Key key = Key.of("1", "b", "2", "a", "1");

        final byte[] json = new KafkaProducerConfiguration().keySerializer(objectMapper).serialize("t", key);

        // The parts appear as top-level fields after entityId and sorted by name, a before b,
        // rather than in the order they were given.
        assertThat(new String(json, StandardCharsets.UTF_8)).isEqualTo("{\"entityId\":\"1\",\"a\":\"1\",\"b\":\"2\"}");
        assertThat(new JsonDeserializer<>(Key.class, objectMapper).deserialize("t", json)).isEqualTo(key);
    }

    @Test(expected = IllegalArgumentException.class)
    public void oddNumberOfNamesAndValuesIsRejected() {
        // After the entity id come three strings, "a", "1" and "b", so the last name has no value.
        Key.of("1", "a", "1", "b");
    }

    @Test
    public void partsTakePartInEquality() {
        // Building a key from a map gives the same key as building it from the matching name and
        // value arguments.
        assertThat(Key.of("1", "a", "1")).isNotEqualTo(Key.of("1", "a", "2")).isNotEqualTo(Key.of("1"))
                .isEqualTo(Key.of("1", Collections.singletonMap("a", "1")));
    }
}
