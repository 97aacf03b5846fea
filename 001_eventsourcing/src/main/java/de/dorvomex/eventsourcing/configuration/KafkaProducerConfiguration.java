/*
 * Declares the producer-side beans. A producer factory is built from Spring Boot's spring.kafka
 * producer properties, with JSON serializers for Key and Payload that share the application
 * ObjectMapper. A KafkaTemplate on top of that factory logs sends that fail.
 */
package de.dorvomex.eventsourcing.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;

import org.apache.kafka.common.serialization.Serializer;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.support.LoggingProducerListener;
import org.springframework.kafka.support.ProducerListener;
import org.springframework.kafka.support.serializer.JsonSerializer;

@EnableConfigurationProperties(KafkaProperties.class)
@Configuration
public class KafkaProducerConfiguration {

    @Bean
    public ProducerFactory<Key,Payload> eventProducerFactory(final Serializer<Key> keySerializer,
                                                             final Serializer<Payload> payloadSerializer, KafkaProperties kafkaProperties) {
        // The serializer instances passed here are used instead of any serializer classes named in
        // the properties.
        return new DefaultKafkaProducerFactory<>(kafkaProperties.buildProducerProperties(), keySerializer, payloadSerializer);
    }

    @Bean
    public ProducerListener<Key,Payload> eventProducerListener() {
        return new LoggingProducerListener<>();
    }

    @Bean
    public KafkaTemplate<Key,Payload> eventKafkaTemplate(
            final ProducerFactory<Key, Payload> eventProducerFactory,
            final ProducerListener<Key, Payload> eventProducerListener, KafkaProperties kafkaProperties) {
        KafkaTemplate<Key, Payload> kafkaTemplate = new KafkaTemplate<>(eventProducerFactory);
        // The default topic only applies to sends that name no topic; CommandService sets a TOPIC
        // header on both of its send paths.
        kafkaTemplate.setDefaultTopic(kafkaProperties.getTemplate().getDefaultTopic());
        kafkaTemplate.setProducerListener(eventProducerListener);
        return kafkaTemplate;
    }

    @Bean
    public Serializer<Key> keySerializer(ObjectMapper objectMapper) {
        // Keys are written as JSON; because Key stores its parts in a sorted map, equal Keys write
        // their parts in the same order.
        return new JsonSerializer<>(objectMapper);
    }

    @Bean
    public Serializer<Payload> payloadSerializer(ObjectMapper objectMapper) {
        return new JsonSerializer<>(objectMapper);
    }
}
