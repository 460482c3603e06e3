/*
 * Locates the durability audits offset map of one segment object. Its key sits beside the
 * segment's other objects, sharing topic id, partition and object id, and it is always one whole
 * object, never a byte range.
 */
package kafka.tier.store.objects.metadata;

import java.util.Optional;
import java.util.UUID;

import kafka.tier.TopicIdPartition;
import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.store.objects.FragmentLocation;
import kafka.tier.store.objects.FragmentType;
import kafka.tier.store.objects.ObjectType;

/**
 * The durability audits' offset map of a tiered segment, kept beside the segment's objects.
 */
public class DurabilityAuditsOffsetMapMetadata implements ObjectStoreMetadata {
    private final TopicIdPartition topicIdPartition;
    private final UUID objectId;

    public DurabilityAuditsOffsetMapMetadata(TopicIdPartition topicIdPartition, UUID objectId) {
        this.topicIdPartition = topicIdPartition;
        this.objectId = objectId;
    }

    @Override
    public String toPath(String prefix, ObjectType objectType) {
        // Uses the given type, so DA_OFFSET_MAP gives
        // "prefix/topicId/partition/objectId.da-offset-map".
        return TierObjectStoreUtils.partitionObjectPath(prefix, topicIdPartition, objectId, objectType);
    }

    @Override
    public Optional<FragmentLocation> toFragmentLocation(String prefix, FragmentType fragmentType) {
        // Only the DA_OFFSET_MAP fragment exists here; any other type gives empty, and null bounds
        // mark the whole object.
        if (fragmentType != FragmentType.DA_OFFSET_MAP)
            return Optional.empty();
        return Optional.of(new FragmentLocation(toPath(prefix, ObjectType.DA_OFFSET_MAP), ObjectType.DA_OFFSET_MAP,
                null, null));
    }

    @Override
    public String toString() {
        return "DurabilityAuditsOffsetMapMetadata(topicIdPartition=" + topicIdPartition + ", objectId=" + objectId + ")";
    }
}
