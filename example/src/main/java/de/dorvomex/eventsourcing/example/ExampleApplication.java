/*
 * Runs the library end to end in one process. The beans wire a Jackson-based command factory and a
 * CommandService for Person, a TopicsMonitor on an AdminClient, a consumer factory that registers
 * groups with that monitor, the listener container factory and a QueryService that publishes an
 * event per record. main then sends each argument's command and waits on a LatchedCallback added
 * to the QueryService. At the end it polls the monitor until the lag is 0 or 30 seconds pass,
 * prints the monitor's view of the topic and exits the JVM.
 */
package de.dorvomex.eventsourcing.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.dorvomex.eventsourcing.command.CommandFactory;
import de.dorvomex.eventsourcing.command.CommandService;
import de.dorvomex.eventsourcing.command.JacksonPayloadMapper;
import de.dorvomex.eventsourcing.configuration.EventsourcingConsumerFactory;
import de.dorvomex.eventsourcing.configuration.KafkaProducerConfiguration;
import de.dorvomex.eventsourcing.event.Key;
import de.dorvomex.eventsourcing.event.Payload;
import de.dorvomex.eventsourcing.monitor.TopicsMonitor;
import de.dorvomex.eventsourcing.query.LatchedCallback;
import de.dorvomex.eventsourcing.query.QueryService;
import de.dorvomex.eventsourcing.query.SimpleEventProcessor;
import de.dorvomex.eventsourcing.testsupport.EmbeddedKafkaConfiguration;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import kafka.admin.AdminClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.serializer.JsonDeserializer;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Does the caller's part: wires the library around a small entity on the embedded broker, then
 * runs the commands given as arguments: put:ID:NAME, patch:ID:NAME, delete:ID.
 */
@SpringBootApplication
@EnableScheduling
@Import({EmbeddedKafkaConfiguration.class, KafkaProducerConfiguration.class})
public class ExampleApplication {

    private static final Logger LOG = LoggerFactory.getLogger(ExampleApplication.class);

    @Bean
    public ObjectMapper objectMapper() {
        return new ObjectMapper();
    }

    @Bean
    public CommandFactory<Person> personCommandFactory(@Value("${eventsourcing.topics.default}") final String topic,
                                                       final ObjectMapper objectMapper) {
        return new PersonCommandFactory(topic, new JacksonPayloadMapper<>(objectMapper));
    }

    @Bean
    public CommandService<Person> commandService(final KafkaTemplate<Key, Payload> eventKafkaTemplate,
                                                 final CommandFactory<Person> personCommandFactory) {
        return new CommandService<>(eventKafkaTemplate, personCommandFactory);
    }

    @Bean
    public TopicsMonitor topicsMonitor(final KafkaProperties kafkaProperties) {
        // The configured bootstrap servers are joined into the comma-separated form that
        // createSimplePlaintext takes.
        return new TopicsMonitor(AdminClient.createSimplePlaintext(String.join(",", kafkaProperties.getBootstrapServers())), 0);
    }

    @Bean
    public EventsourcingConsumerFactory consumerFactory(final KafkaProperties kafkaProperties,
                                                        final ObjectMapper objectMapper,
                                                        final TopicsMonitor topicsMonitor) {
        // spring.kafka.* settings become the consumer configs. Passing the monitor makes each
        // consumer's new group known to it, which is how lag can read that group's commits.
        return new EventsourcingConsumerFactory(kafkaProperties.buildConsumerProperties(),
                new JsonDeserializer<>(Key.class, objectMapper), new JsonDeserializer<>(Payload.class, objectMapper),
                Optional.of(topicsMonitor));
    }

    @Bean
    public ConcurrentKafkaListenerContainerFactory<Key, Payload> kafkaListenerContainerFactory(
            final EventsourcingConsumerFactory consumerFactory) {
        final ConcurrentKafkaListenerContainerFactory<Key, Payload> factory = new ConcurrentKafkaListenerContainerFactory<>();
        factory.setConsumerFactory(consumerFactory);
        return factory;
    }

    @Bean
    public QueryService<Person> queryService(final ObjectMapper objectMapper,
                                             final ApplicationEventPublisher eventPublisher) {
        // Records are applied to Person state by SimpleEventProcessor; the TopicUpdateEvents
        // published through eventPublisher reach the TopicsMonitor bean as application events.
        return new QueryService<>(new SimpleEventProcessor<>(objectMapper, Person.class), eventPublisher);
    }

    // getBean by raw class returns raw generic types, and assigning them to typed variables is
    // unchecked.
    @SuppressWarnings("unchecked")
    public static void main(final String[] args) throws Exception {
        final ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        final CommandService<Person> commandService = context.getBean(CommandService.class);
        final QueryService<Person> queryService = context.getBean(QueryService.class);
        final TopicsMonitor topicsMonitor = context.getBean(TopicsMonitor.class);
        final String topic = context.getEnvironment().getProperty("eventsourcing.topics.default");

        for (final String arg : args) {
            // Splitting on ":" turns "put:1:Ada" into three parts; a name that contains ":" gives
            // more parts and falls through to the usage line.
            final String[] parts = arg.split(":");
            // Each argument gets a fresh callback, added before the send, so the record cannot be
            // applied before the callback is registered.
            final LatchedCallback callback = new LatchedCallback();
            queryService.addCallback(callback);
            try {
                if (parts.length == 3 && "put".equals(parts[0])) {
                    commandService.put(new Person(parts[1], parts[2]));
                } else if (parts.length == 3 && "patch".equals(parts[0])) {
                    commandService.patch(new Person(parts[1], parts[2]));
                } else if (parts.length == 2 && "delete".equals(parts[0])) {
                    commandService.delete(parts[1]);
                } else {
                    System.out.println("usage: put:ID:NAME | patch:ID:NAME | delete:ID (skipped '" + arg + "')");
                    // continue skips the wait, but the finally block still removes the callback.
                    continue;
                }
                // The state is printed only once the listener has applied the record.
                callback.await(30, TimeUnit.SECONDS);
                // getAll is printed through Person.toString, e.g. "[1 Ada]".
                System.out.println(arg + " -> " + queryService.getAll());
            } finally {
                // Removing the callback in finally means callbacks never pile up, even when await
                // throws TimeoutException after 30 seconds and ends main.
                queryService.removeCallback(callback);
            }
        }

        // The monitor is up to date as soon as the last record is processed (lag -1 until the
        // group's commit of it is fetched); lag 0 waits for that commit too.
        final long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        // The loop stops at lag 0 or at the deadline, whichever comes first; the line below prints
        // whatever the monitor reports at that point.
        while (topicsMonitor.lag(topic) != 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        LOG.debug("Monitored topics {}", topicsMonitor.getTopics());
        // isUpToDate can be true while lag is still -1, so the two values can differ in this
        // output.
        System.out.println("topic " + topic + ": up to date " + topicsMonitor.isUpToDate(topic) + ", lag "
                + topicsMonitor.lag(topic) + ", partitions " + topicsMonitor.getNumberOfPartitions(topic));
        // The embedded broker's threads would keep the JVM alive.
        System.exit(SpringApplication.exit(context));
    }
}
