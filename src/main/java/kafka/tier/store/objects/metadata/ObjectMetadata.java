/*
 * Describes one tiered segment and maps each of its fragment types to where the bytes live. Keys
 * come from partitionObjectPath with topic id, partition and object id, so all of a segment's
 * objects share a stem and differ only in suffix. With a layout, a fragment listed there resolves
 * to a byte range inside the single combined object. A fragment the layout omits, or any fragment
 * when there is no layout, resolves to its own whole object. isCombinedObject asks the same
 * question of the SEGMENT fragment.
 */
package kafka.tier.store.objects.metadata;

import java.util.Optional;
import java.util.UUID;

import kafka.tier.TopicIdPartition;
import kafka.tier.store.OpaqueData;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.store.objects.FragmentLocation;
import kafka.tier.store.objects.FragmentType;
import kafka.tier.store.objects.ObjectType;

/**
 * A tiered segment: either separate objects (segment, indexes, producer state...), one per type, or,
 * when a layout is given, one combined SEGMENT_WITH_METADATA object holding its fragments back to back.
 */
public class ObjectMetadata implements ObjectStoreMetadata {
    private final TopicIdPartition topicIdPartition;
    private final UUID objectId;
    private final int tierEpoch;
    private final long baseOffset;
    /**
     * These flags are only reported through accessors and toString. toFragmentLocation ignores
     * them and locates every segment fragment type regardless.
     */
    private final boolean hasAbortedTxns;
    private final boolean hasProducerState;
    private final boolean hasEpochState;
    private final OpaqueData opaqueData;
    /**
     * Empty means the segment was stored as separate objects, one per type.
     */
    private final Optional<SegmentAndMetadataLayout> segmentAndMetadataLayout;

    public ObjectMetadata(TopicIdPartition topicIdPartition,
                          UUID objectId,
                          int tierEpoch,
                          long baseOffset,
                          boolean hasAbortedTxns,
                          boolean hasProducerState,
                          boolean hasEpochState,
                          OpaqueData opaqueData,
                          Optional<SegmentAndMetadataLayout> segmentAndMetadataLayout) {
        this.topicIdPartition = topicIdPartition;
        this.objectId = objectId;
        this.tierEpoch = tierEpoch;
        this.baseOffset = baseOffset;
        this.hasAbortedTxns = hasAbortedTxns;
        this.hasProducerState = hasProducerState;
        this.hasEpochState = hasEpochState;
        this.opaqueData = opaqueData;
        this.segmentAndMetadataLayout = segmentAndMetadataLayout;
    }

    public TopicIdPartition topicIdPartition() {
        return topicIdPartition;
    }

    public UUID objectId() {
        return objectId;
    }

    public boolean hasAbortedTxns() {
        return hasAbortedTxns;
    }

    public boolean hasProducerState() {
        return hasProducerState;
    }

    public boolean hasEpochState() {
        return hasEpochState;
    }

    /**
     * True when the segment's fragments live in one SEGMENT_WITH_METADATA object.
     */
    public boolean isCombinedObject(String prefix) {
        // Decided by the SEGMENT fragment alone: a layout that leaves SEGMENT out gives false,
        // even if other fragments are combined.
        return toFragmentLocation(prefix, FragmentType.SEGMENT)
                .map(location -> location.objectType() == ObjectType.SEGMENT_WITH_METADATA)
                .orElse(false);
    }

    @Override
    public String toPath(String prefix, ObjectType objectType) {
        return TierObjectStoreUtils.partitionObjectPath(prefix, topicIdPartition, objectId, objectType);
    }

    /**
     * The segment's own fragment types are always located, whether or not that object was uploaded; a
     * fragment in the layout of a combined object is its byte range within that object.
     */
    @Override
    public Optional<FragmentLocation> toFragmentLocation(String prefix, FragmentType fragmentType) {
        // Relies on every FragmentType name also being an ObjectType constant; otherwise valueOf
        // would throw IllegalArgumentException.
        ObjectType objectType = ObjectType.valueOf(fragmentType.name());
        // Types not listed by getObjectTypesPerSegment give empty here.
        if (!TierObjectStore.getObjectTypesPerSegment().contains(objectType))
            return Optional.empty();
        if (segmentAndMetadataLayout.isPresent()) {
            SegmentAndMetadataLayout layout = segmentAndMetadataLayout.get();
            Optional<Long> start = layout.fragmentStart(fragmentType);
            if (start.isPresent()) {
                // For example, layout {SEGMENT=1000, OFFSET_INDEX=200} puts OFFSET_INDEX at start
                // 1000 and end 1200. fragmentStart only returns a start for a key in the map, so
                // the size lookup finds an entry.
                long end = start.get() + layout.fragmentSizes().get(fragmentType);
                return Optional.of(new FragmentLocation(toPath(prefix, ObjectType.SEGMENT_WITH_METADATA),
                        ObjectType.SEGMENT_WITH_METADATA, start.get(), end));
            }
        }
        // The fallback covers no layout, or a fragment the layout omits: the whole object of the
        // matching type, with null bounds.
        return Optional.of(new FragmentLocation(toPath(prefix, objectType), objectType, null, null));
    }

    @Override
    public String toString() {
        return "ObjectMetadata(topicIdPartition=" + topicIdPartition + ", objectId=" + objectId
                + ", tierEpoch=" + tierEpoch + ", baseOffset=" + baseOffset + ", hasAbortedTxns=" + hasAbortedTxns
                + ", hasProducerState=" + hasProducerState + ", hasEpochState=" + hasEpochState
                + ", opaqueData=" + opaqueData + ", segmentAndMetadataLayout=" + segmentAndMetadataLayout + ")";
    }
}
