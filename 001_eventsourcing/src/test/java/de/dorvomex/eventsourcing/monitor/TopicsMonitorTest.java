/*
 * Checks TopicsMonitor's lag bookkeeping. Committed offsets come from a mocked AdminClient for
 * each registered group, and processed offsets come from TopicUpdateEvents. Lag is then compared
 * partition by partition, and fetchGroupOffsets is called by hand so that the test controls when
 * the commits become known.
 */
package de.dorvomex.eventsourcing.monitor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;

import kafka.admin.AdminClient;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.junit.Test;

import scala.Predef;
import scala.Tuple2;
import scala.collection.JavaConverters;

public class TopicsMonitorTest {

    private final AdminClient adminClient = mock(AdminClient.class);
    private final TopicsMonitor monitor = new TopicsMonitor(adminClient, 0);

    private void committed(final String groupId, final Map<TopicPartition, Object> offsets) {
        // listGroupOffsets returns a Scala map, so the Java map is converted; toMap needs the
        // conforms() evidence to build an immutable Scala map from the Java pairs.
        when(adminClient.listGroupOffsets(groupId)).thenReturn(
                JavaConverters.mapAsScalaMapConverter(offsets).asScala().toMap(Predef.<Tuple2<TopicPartition, Object>>conforms()));
    }

    private void processed(final int partition, final long offset) {
        // Reports the record at this offset of topic "t" as processed, the way QueryService's
        // published event would.
        monitor.onApplicationEvent(new TopicUpdateEvent(new ConsumerRecord<>("t", partition, offset, null, null)));
    }

    @Test
    public void lagComparesCommittedWithProcessedOffsetsPerPartition() {
        final Map<TopicPartition, Object> offsets = new HashMap<>();
        offsets.put(new TopicPartition("t", 0), 4L);
        offsets.put(new TopicPartition("t", 1), 2L);
        // An internal topic's partition is included among the group's commits; the getTopics check
        // below shows that only "t" is reported.
        offsets.put(new TopicPartition("__consumer_offsets", 0), 9L);
        committed("g", offsets);
        monitor.registerGroupId("g");
        // On partition 0, committed 4 against processed 3 gives 4 - 3 - 1 = 0.
        processed(0, 3);

        // Nothing fetched yet: the topic is unknown.
        assertThat(monitor.lag("t")).isEqualTo(Long.MAX_VALUE);
        monitor.fetchGroupOffsets();

        // Partition 1 has nothing processed yet: 2 - 0 - 1.
        assertThat(monitor.lag("t")).isEqualTo(1);
        assertThat(monitor.isUpToDate("t")).isFalse();
        // Partition 1 now gives 2 - 1 - 1 = 0, so both partitions are caught up.
        processed(1, 1);
        assertThat(monitor.lag("t")).isEqualTo(0);
        assertThat(monitor.isUpToDate("t")).isTrue();
        assertThat(monitor.getTopics()).containsExactly("t");
        // The two partitions counted here are the ones of "t" found in the group's commits.
        assertThat(monitor.getNumberOfPartitions("t")).isEqualTo(2);
    }
}
