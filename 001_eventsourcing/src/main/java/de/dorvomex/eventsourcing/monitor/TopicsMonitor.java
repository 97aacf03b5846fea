/*
 * Estimates how far local consumers trail the offsets committed for their consumer groups. A
 * scheduled job asks the Kafka AdminClient for the committed offsets of every registered group id
 * and stores them per topic and partition. TopicUpdateEvents published in the application record
 * the offset each consumer has reached. lag compares the two maps, and isUpToDate checks that lag
 * against acceptedLag. EventsourcingConsumerFactory registers group ids as it creates consumers.
 */
package de.dorvomex.eventsourcing.monitor;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kafka.admin.AdminClient;

import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;

import scala.collection.JavaConversions;

public class TopicsMonitor {

    private static final Logger LOG = LoggerFactory.getLogger(TopicsMonitor.class);

    /**
     * Shared empty default for lookups of unknown topics; it is only read, never written.
     */
    private static final ConcurrentHashMap<Integer, Long> EMPTY_CONCURRENT_MAP = new ConcurrentHashMap<>();
    private static final String CONSUMER_OFFSETS_TOPIC = "__consumer_offsets";

    /**
     * Committed offset per topic and partition from the admin query. When several groups read one
     * topic, the group fetched last overwrites the others.
     */
    private final ConcurrentMap<String, ConcurrentMap<Integer, Long>> serverPartitionOffsets = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, ConcurrentMap<Integer, Long>> consumerPartitionOffsets = new ConcurrentHashMap<>();

    private final AdminClient adminClient;
    private final Set<String> groupIds = Collections.synchronizedSet(new HashSet<>());

    private final long acceptedLag;

    public TopicsMonitor(AdminClient adminClient, long acceptedLag) {
        LOG.info("Starting TopicsMonitor");
        this.adminClient = adminClient;
        this.acceptedLag = acceptedLag;
    }

    public void registerGroupId(String groupId) { groupIds.add(groupId); }

    public void unregisterGroupId(String groupId) { groupIds.remove(groupId); }

    @EventListener
    public void onApplicationEvent(final TopicUpdateEvent event) {
        // The lock together with putIfAbsent ensures the per-topic map exists before the offset is
        // stored.
        synchronized (consumerPartitionOffsets) {
            consumerPartitionOffsets.putIfAbsent(event.getTopic(), new ConcurrentHashMap<>());
            consumerPartitionOffsets.get(event.getTopic()).put(event.getPartition(), event.getOffset());
        }
    }

    public boolean isUpToDate(String topic) {
        return lag(topic) <= acceptedLag;
    }

    public long lag(final String topic) {
        if (serverPartitionOffsets.containsKey(topic)) {
            return serverPartitionOffsets.get(topic).keySet().stream().map(partition -> {
                long serverOffset = serverPartitionOffsets.get(topic).get(partition);
                long consumerOffset = consumerPartitionOffsets.getOrDefault(topic, EMPTY_CONCURRENT_MAP).getOrDefault(partition, 0L);
                // Committed offset minus reached offset minus one. For example, committed 10 with
                // event offset 9 gives 0, and a partition with no event yet counts from 0, giving
                // 9. The largest lag over all partitions is returned.
                return serverOffset - consumerOffset - 1;
            }).max(Comparator.<Long>naturalOrder()).orElse(Long.MAX_VALUE);
        }
        // Until a fetch has seen the topic, the lag is Long.MAX_VALUE, so isUpToDate is false.
        return Long.MAX_VALUE;
    }

    /**
     * Runs 500 ms after start and then 5000 ms after each run ends, unless the
     * eventsourcing.topics-monitor properties set other delays.
     */
    @Scheduled(
            initialDelayString = "${eventsourcing.topics-monitor.initial-delay:500}",
            fixedDelayString = "${eventsourcing.topics-monitor.fetch-delay:5000}")
    public void fetchGroupOffsets() {
        try {
            groupIds.forEach(consumerGroup -> {
                Map<TopicPartition, Object> topicPartitionMap = JavaConversions.mapAsJavaMap(adminClient.listGroupOffsets(consumerGroup));
                topicPartitionMap.keySet().forEach(topicPartition -> {
                    final String topic = topicPartition.topic();
                    // Kafka's internal offsets topic is skipped.
                    if (!topic.equals(CONSUMER_OFFSETS_TOPIC)) {
                        final Long offset = (Long) topicPartitionMap.get(topicPartition);
                        final int partition = topicPartition.partition();
                        serverPartitionOffsets.putIfAbsent(topic, new ConcurrentHashMap<>());
                        serverPartitionOffsets.get(topic).put(partition, offset);
                        LOG.trace("Group={}, Topic={}, Partition={}, Offset={}, Lag={}, isUpToDate={}", consumerGroup, topic, partition, offset, lag(topic), isUpToDate(topic));
                    }
                });
            });
        } catch (RuntimeException e) {
            // Runtime errors, for example from the admin query, are logged and end this run; the
            // next run follows after the fixed delay.
            LOG.error("Exception caught while fetching group offsets: "+e.getMessage(), e);
        }
    }

    public Set<String> getTopics() {
        return serverPartitionOffsets.keySet();
    }

    public int getNumberOfPartitions(final String topic) {
        return serverPartitionOffsets.getOrDefault(topic, EMPTY_CONCURRENT_MAP).keySet().size();
    }

}
