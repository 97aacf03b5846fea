package de.dorvomex.eventsourcing.testsupport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import kafka.metrics.KafkaMetricsReporter;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * An in-process ZooKeeper and one real Kafka broker for tests, started at most once per JVM.
 */
public final class EmbeddedKafkaServer {

    private static final Logger LOG = LoggerFactory.getLogger(EmbeddedKafkaServer.class);

    private static KafkaServer kafkaServer;

    private EmbeddedKafkaServer() {
    }

    /**
     * Starts ZooKeeper on a free port and the broker on localhost:port. A second call leaves the
     * running broker alone.
     *
     * @throws RuntimeException if either cannot be started
     */
    public static synchronized void init(final int port) {
        if (kafkaServer != null) {
            LOG.debug("EmbeddedKafkaServer already running");
            return;
        }
        try {
            final ZooKeeperServer zooKeeper = new ZooKeeperServer(
                    Files.createTempDirectory("zookeeper").toFile(), Files.createTempDirectory("zookeeper-log").toFile(), 500);
            final NIOServerCnxnFactory zooKeeperConnections = new NIOServerCnxnFactory();
            zooKeeperConnections.configure(new InetSocketAddress("localhost", 0), 0);
            zooKeeperConnections.startup(zooKeeper);

            final Properties properties = new Properties();
            properties.put(KafkaConfig.ZkConnectProp(), "localhost:" + zooKeeperConnections.getLocalPort());
            properties.put(KafkaConfig.BrokerIdProp(), "0");
            properties.put(KafkaConfig.ListenersProp(), "PLAINTEXT://localhost:" + port);
            properties.put(KafkaConfig.LogDirProp(), Files.createTempDirectory("kafka-logs").toString());
            properties.put(KafkaConfig.OffsetsTopicReplicationFactorProp(), "1");
            // KafkaServer rather than KafkaServerStartable, whose startup exits the JVM on failure.
            final KafkaServer server = new KafkaServer(new KafkaConfig(properties), Time.SYSTEM, Option.<String>empty(),
                    JavaConversions.asScalaBuffer(new ArrayList<KafkaMetricsReporter>()));
            server.startup();
            kafkaServer = server;
            LOG.info("EmbeddedKafkaServer started on localhost:{}", port);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Cannot start EmbeddedKafkaServer: " + e.getMessage(), e);
        }
    }
}
