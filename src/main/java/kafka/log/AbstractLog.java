/*
 * Declares what other code asks of a hosted log: its partition, whether its directory is stray or
 * marked for deletion, its topic id when known, and its tier state. MergedLog implements these
 * from the directory name and tier state file.
 */
package kafka.log;

import kafka.tier.TopicIdPartition;
import kafka.tier.state.TierPartitionState;

import org.apache.kafka.common.TopicPartition;

import scala.Option;

/**
 * The log of a partition that this broker hosts.
 */
public abstract class AbstractLog {

    public abstract TopicPartition topicPartition();

    /**
     * @return whether the log was left behind by a partition that this broker no longer hosts
     */
    public abstract boolean isStray();

    /**
     * @return whether the log is marked for deletion
     */
    public abstract boolean isDeleted();

    /**
     * @return the partition with its topic id, when the topic id is known
     */
    public abstract Option<TopicIdPartition> topicIdPartition();

    public abstract TierPartitionState tierPartitionState();
}
