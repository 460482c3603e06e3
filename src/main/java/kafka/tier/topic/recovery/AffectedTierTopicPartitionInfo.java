/*
 * Immutable holder, set entirely by its constructor, for one tier topic partition found with data
 * loss. TierTopicHeadDataLossReport keeps these keyed by tier topic partition and writes every
 * field into its JSON, splitting each OffsetAndEpoch into an offset and an epoch.
 */
package kafka.tier.topic.recovery;

import kafka.tier.TopicIdPartition;
import kafka.tier.state.OffsetAndEpoch;
import kafka.tier.state.TierPartitionStatus;

/**
 * A tier topic partition as this broker has materialized it: the user partition that got furthest
 * in it and, once its leader answered, the leader's end offset and epoch.
 */
public class AffectedTierTopicPartitionInfo {
    /**
     * Pairs with maxLastMaterializedPartition: this is that user partition's offset and epoch,
     * written in the JSON as lastMaterializedOffset and lastMaterializedEpoch.
     */
    private final OffsetAndEpoch maxLastMaterializedOffsetAndEpoch;
    private final TopicIdPartition maxLastMaterializedPartition;
    /**
     * Written in the JSON as the field status.
     */
    private final TierPartitionStatus ftpsStatus;
    private final boolean isLeader;
    private final int brokerId;
    /**
     * Written in the JSON as tierTopicEndOffset and tierTopicEndEpoch, next to the materialized
     * pair so the two can be compared.
     */
    private final OffsetAndEpoch tierTopicEndOffsetAndEpoch;

    public AffectedTierTopicPartitionInfo(OffsetAndEpoch maxLastMaterializedOffsetAndEpoch,
                                          TopicIdPartition maxLastMaterializedPartition,
                                          TierPartitionStatus ftpsStatus,
                                          boolean isLeader,
                                          int brokerId,
                                          OffsetAndEpoch tierTopicEndOffsetAndEpoch) {
        this.maxLastMaterializedOffsetAndEpoch = maxLastMaterializedOffsetAndEpoch;
        this.maxLastMaterializedPartition = maxLastMaterializedPartition;
        this.ftpsStatus = ftpsStatus;
        this.isLeader = isLeader;
        this.brokerId = brokerId;
        this.tierTopicEndOffsetAndEpoch = tierTopicEndOffsetAndEpoch;
    }

    public OffsetAndEpoch maxLastMaterializedOffsetAndEpoch() {
        return maxLastMaterializedOffsetAndEpoch;
    }

    public TopicIdPartition maxLastMaterializedPartition() {
        return maxLastMaterializedPartition;
    }

    public TierPartitionStatus ftpsStatus() {
        return ftpsStatus;
    }

    public boolean isLeader() {
        return isLeader;
    }

    public int brokerId() {
        return brokerId;
    }

    public OffsetAndEpoch tierTopicEndOffsetAndEpoch() {
        return tierTopicEndOffsetAndEpoch;
    }
}
