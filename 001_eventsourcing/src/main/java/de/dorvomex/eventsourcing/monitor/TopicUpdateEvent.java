package de.dorvomex.eventsourcing.monitor;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.context.ApplicationEvent;

/**
 * Published for each consumed record, so that TopicsMonitor knows the offset processed per
 * partition.
 */
public class TopicUpdateEvent extends ApplicationEvent {

    public TopicUpdateEvent(final ConsumerRecord<?, ?> consumerRecord) {
        super(consumerRecord);
    }

    private ConsumerRecord<?, ?> getRecord() {
        return (ConsumerRecord<?, ?>) getSource();
    }

    public String getTopic() {
        return getRecord().topic();
    }

    public int getPartition() {
        return getRecord().partition();
    }

    public long getOffset() {
        return getRecord().offset();
    }
}
