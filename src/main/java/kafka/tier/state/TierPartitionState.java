/*
 * Read-only view of a partition's tier state; FileTierPartitionState implements it by loading the
 * values once from the tier state file header.
 */
package kafka.tier.state;

import java.util.Optional;

import kafka.tier.TopicIdPartition;

/**
 * The tier state of a user topic partition: what has been materialized from the tier topic for it.
 */
public interface TierPartitionState {
    /**
     * @return the partition with its topic id, empty while the topic id is not known
     */
    Optional<TopicIdPartition> topicIdPartition();

    /**
     * @return the tier topic offset and epoch materialized last, or OffsetAndEpoch.EMPTY
     */
    OffsetAndEpoch lastLocalMaterializedSrcOffsetAndEpoch();

    TierPartitionStatus status();
}
