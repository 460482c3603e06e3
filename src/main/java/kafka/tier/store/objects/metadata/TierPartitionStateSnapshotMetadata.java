/*
 * Gives the key prefix under which a partition's tier state snapshots are stored, for listing or
 * building their keys.
 */
package kafka.tier.store.objects.metadata;

import kafka.tier.TopicIdPartition;
import kafka.tier.store.TierObjectStoreUtils;

/**
 * The snapshots of a partition's tier state file kept in the object store.
 */
public class TierPartitionStateSnapshotMetadata {
    /**
     * The key prefix that every tier state snapshot of the partition is stored under.
     */
    public static String pathPrefix(String prefix, TopicIdPartition topicIdPartition) {
        // The trailing slash keeps partition 1's prefix from matching keys of partition 10 when
        // used for listing.
        return TierObjectStoreUtils.withPrefix(prefix, "tier-state-snapshots/" + topicIdPartition.topicId() + "/"
                + topicIdPartition.partition() + "/");
    }
}
