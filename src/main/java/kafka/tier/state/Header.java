/*
 * Wraps the FlatBuffers TierPartitionStateHeader, either as read from a tier state file or as
 * built from field values for writing. It turns the raw fields into typed values: two longs into a
 * UUID, an epoch of -1 into an empty Optional, and a status byte into a TierPartitionStatus.
 */
package kafka.tier.state;

import com.google.flatbuffers.FlatBufferBuilder;
import io.confluent.kafka.storage.tier.serdes.TierPartitionStateHeader;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.UUID;

/**
 * The header of a tier state file.
 */
public class Header {
    private final TierPartitionStateHeader header;

    public Header(TierPartitionStateHeader header) {
        this.header = header;
    }

    public Header(UUID topicId, int tierEpoch, long endOffset, OffsetAndEpoch localMaterializedOffsetAndEpoch,
                  TierPartitionStatus status) {
        // 64 is only the starting capacity; the builder grows as needed.
        FlatBufferBuilder builder = new FlatBufferBuilder(64);
        // An absent epoch is stored as -1 and the status as its ordinal;
        // localMaterializedOffsetAndEpoch and status reverse both.
        int offset = TierPartitionStateHeader.createTierPartitionStateHeader(builder,
                topicId.getMostSignificantBits(), topicId.getLeastSignificantBits(), tierEpoch, endOffset,
                localMaterializedOffsetAndEpoch.offset(), localMaterializedOffsetAndEpoch.epoch().orElse(-1),
                (byte) status.ordinal());
        // finish completes the table before dataBuffer is read, so the wrapped buffer holds the
        // whole header.
        builder.finish(offset);
        this.header = TierPartitionStateHeader.getRootAsTierPartitionStateHeader(builder.dataBuffer());
    }

    /**
     * @return the FlatBuffers bytes of the header, as stored in the file after their length
     */
    public ByteBuffer payloadBuffer() {
        // duplicate shares the bytes but has its own position, so write can consume it without
        // moving this header's buffer.
        return header.getByteBuffer().duplicate();
    }

    public UUID topicId() {
        return new UUID(header.topicIdMostSignificantBits(), header.topicIdLeastSignificantBits());
    }

    public int tierEpoch() {
        return header.tierEpoch();
    }

    public long endOffset() {
        return header.endOffset();
    }

    public OffsetAndEpoch localMaterializedOffsetAndEpoch() {
        int epoch = header.localMaterializedEpoch();
        return new OffsetAndEpoch(header.localMaterializedOffset(), epoch == -1 ? Optional.empty() : Optional.of(epoch));
    }

    public TierPartitionStatus status() {
        // Reordering or inserting TierPartitionStatus constants would change how stored ordinals
        // read back, and an ordinal beyond the constants throws.
        return TierPartitionStatus.values()[header.status()];
    }

    @Override
    public String toString() {
        return "Header(topicId=" + topicId() +
                ", tierEpoch=" + tierEpoch() +
                ", endOffset=" + endOffset() +
                ", localMaterializedOffsetAndEpoch=" + localMaterializedOffsetAndEpoch() +
                ", status=" + status() + ")";
    }
}
