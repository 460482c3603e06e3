/*
 * Immutable holder, set entirely by its constructor, for one affected user partition;
 * TierTopicHeadDataLossReport keys these by TopicIdPartition and writes each field into its JSON.
 */
package kafka.tier.topic.recovery;

import kafka.tier.state.OffsetAndEpoch;
import kafka.tier.state.TierPartitionStatus;

/**
 * A user partition that materialized tier topic records which the tier topic leader no longer has.
 */
public class AffectedUserTopicPartitionInfo {
    /**
     * Only the partition number, without the tier topic's name; written in the JSON as
     * tierTopicPartition.
     */
    private final int tierTopicPartition;
    /**
     * Written in the JSON as lastMaterializedOffset and lastMaterializedEpoch, with a null epoch
     * when it has none.
     */
    private final OffsetAndEpoch lastMaterializedOffsetAndEpoch;
    private final TierPartitionStatus ftpsStatus;
    private final boolean isLeader;

    public AffectedUserTopicPartitionInfo(int tierTopicPartition,
                                          OffsetAndEpoch lastMaterializedOffsetAndEpoch,
                                          TierPartitionStatus ftpsStatus,
                                          boolean isLeader) {
        this.tierTopicPartition = tierTopicPartition;
        this.lastMaterializedOffsetAndEpoch = lastMaterializedOffsetAndEpoch;
        this.ftpsStatus = ftpsStatus;
        this.isLeader = isLeader;
    }

    public int tierTopicPartition() {
        return tierTopicPartition;
    }

    public OffsetAndEpoch lastMaterializedOffsetAndEpoch() {
        return lastMaterializedOffsetAndEpoch;
    }

    public TierPartitionStatus ftpsStatus() {
        return ftpsStatus;
    }

    public boolean isLeader() {
        return isLeader;
    }
}
