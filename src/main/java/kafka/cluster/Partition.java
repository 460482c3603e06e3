/*
 * Holds the TopicPartition given at construction; ReplicaManager hands these out as the partitions
 * this broker leads.
 */
package kafka.cluster;

import org.apache.kafka.common.TopicPartition;

/**
 * A partition that this broker hosts.
 */
public class Partition {
    private final TopicPartition topicPartition;

    public Partition(TopicPartition topicPartition) {
        this.topicPartition = topicPartition;
    }

    public TopicPartition topicPartition() {
        return topicPartition;
    }
}
