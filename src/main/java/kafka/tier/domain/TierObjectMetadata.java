/*
 * Holds one uploaded segment's description and converts it to and from its little-endian entry in
 * the tier state file. serialize sizes a buffer from the fixed fields and the fragment count,
 * writes the length prefix and the fields, then flips the buffer for reading. deserialize reads
 * the same fields in the same order from a buffer already past the prefix. Fragments keep the
 * map's order when written, and a LinkedHashMap keeps the file's order when read.
 */
package kafka.tier.domain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import kafka.tier.TopicIdPartition;
import kafka.tier.store.objects.FragmentType;
import kafka.tier.store.objects.metadata.SegmentAndMetadataLayout;

/**
 * A segment of a partition in the object store, as listed in the partition's tier state file.
 *
 * Its entry in the file: a 2-byte little-endian length, then the object id (two longs), tier epoch (int),
 * base offset (long), flags (byte: 1 aborted transactions, 2 producer state, 4 epoch state), the number of
 * layout fragments (byte, 0 without a layout) and for each its fragment type ordinal (byte) and size (long).
 */
public class TierObjectMetadata {
    /**
     * 30 bytes: object id 16, epoch 4, base offset 8, flags 1, fragment count 1; FRAGMENT_SIZE
     * adds 9 per fragment.
     */
    private static final int FIXED_SIZE = 16 + 4 + 8 + 1 + 1;
    private static final int FRAGMENT_SIZE = 1 + 8;

    private final TopicIdPartition topicIdPartition;
    private final UUID objectId;
    private final int tierEpoch;
    private final long baseOffset;
    private final boolean hasAbortedTxns;
    private final boolean hasProducerState;
    private final boolean hasEpochState;
    private final Optional<SegmentAndMetadataLayout> segmentAndMetadataLayout;

    public TierObjectMetadata(TopicIdPartition topicIdPartition, UUID objectId, int tierEpoch, long baseOffset,
                              boolean hasAbortedTxns, boolean hasProducerState, boolean hasEpochState,
                              Optional<SegmentAndMetadataLayout> segmentAndMetadataLayout) {
        this.topicIdPartition = topicIdPartition;
        this.objectId = objectId;
        this.tierEpoch = tierEpoch;
        this.baseOffset = baseOffset;
        this.hasAbortedTxns = hasAbortedTxns;
        this.hasProducerState = hasProducerState;
        this.hasEpochState = hasEpochState;
        this.segmentAndMetadataLayout = segmentAndMetadataLayout;
    }

    public TopicIdPartition topicIdPartition() {
        return topicIdPartition;
    }

    public UUID objectId() {
        return objectId;
    }

    public int tierEpoch() {
        return tierEpoch;
    }

    public long baseOffset() {
        return baseOffset;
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
     * @return the layout of a combined SEGMENT_WITH_METADATA object, empty for a segment uploaded as separate objects
     */
    public Optional<SegmentAndMetadataLayout> segmentAndMetadataLayout() {
        return segmentAndMetadataLayout;
    }

    /**
     * @return the entry of the tier state file, length prefix included, ready to be read
     */
    public ByteBuffer serialize() {
        Map<FragmentType, Long> fragments = segmentAndMetadataLayout.map(SegmentAndMetadataLayout::fragmentSizes)
                .orElse(Map.of());
        // Example: two fragments give 30 + 18 = 48; the buffer is 50 bytes because the stored
        // length does not count its own 2-byte prefix.
        int size = FIXED_SIZE + FRAGMENT_SIZE * fragments.size();
        ByteBuffer buf = ByteBuffer.allocate(2 + size).order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort((short) size)
                .putLong(objectId.getMostSignificantBits())
                .putLong(objectId.getLeastSignificantBits())
                .putInt(tierEpoch)
                .putLong(baseOffset)
                .put((byte) ((hasAbortedTxns ? 1 : 0) | (hasProducerState ? 2 : 0) | (hasEpochState ? 4 : 0)))
                .put((byte) fragments.size());
        // The type is stored as its ordinal, so the order of FragmentType's constants is part of
        // the file format; reordering them would change what existing entries read back as.
        fragments.forEach((type, fragmentSize) -> buf.put((byte) type.ordinal()).putLong(fragmentSize));
        return buf.flip();
    }

    /**
     * Reads an entry of the tier state file, from the bytes after its length prefix.
     */
    public static TierObjectMetadata deserialize(TopicIdPartition topicIdPartition, ByteBuffer entry) {
        // ByteBuffer.order sets the order on the given buffer itself. The relative gets below
        // advance that buffer's position by 30 bytes plus 9 per fragment.
        ByteBuffer buf = entry.order(ByteOrder.LITTLE_ENDIAN);
        // Java evaluates arguments left to right, so the most significant long is read first, as
        // serialize wrote it; the same holds for type before size in the fragment loop.
        UUID objectId = new UUID(buf.getLong(), buf.getLong());
        int tierEpoch = buf.getInt();
        long baseOffset = buf.getLong();
        byte flags = buf.get();
        int numFragments = buf.get();
        Optional<SegmentAndMetadataLayout> layout = Optional.empty();
        // A count of 0 gives no layout, so a present layout with no fragments reads back as empty.
        if (numFragments > 0) {
            Map<FragmentType, Long> fragments = new LinkedHashMap<>();
            for (int i = 0; i < numFragments; i++)
                fragments.put(FragmentType.values()[buf.get()], buf.getLong());
            layout = Optional.of(new SegmentAndMetadataLayout(fragments));
        }
        // Example: flags 6 means producer state and epoch state but no aborted transactions.
        return new TierObjectMetadata(topicIdPartition, objectId, tierEpoch, baseOffset,
                (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, layout);
    }
}
