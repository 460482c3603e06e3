/*
 * Builds the tier topic event that fences one user partition and turns it into, and back from, the
 * byte array stored as the record value. serializeValue and deserializeValue must agree field by
 * field: same order, same widths, and the big-endian order that ByteBuffer uses by default. A
 * change to one needs the same change to the other.
 */
package kafka.tier.domain;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kafka.tier.TopicIdPartition;

/**
 * A tier topic event that fences a user partition: the replicas that materialize it stop tiering
 * the partition.
 */
public class TierPartitionFence {
    /**
     * The event type, the first byte of the serialized value.
     */
    public static final byte TYPE_ID = 1;

    private final TopicIdPartition topicIdPartition;
    private final UUID messageId;
    private final boolean deleteLocalState;

    /**
     * @param messageId identifies this event
     * @param deleteLocalState whether the replicas also drop their local tier state of the
     *                         partition; false keeps it for recovery
     */
    public TierPartitionFence(TopicIdPartition topicIdPartition, UUID messageId, boolean deleteLocalState) {
        this.topicIdPartition = topicIdPartition;
        this.messageId = messageId;
        this.deleteLocalState = deleteLocalState;
    }

    public TopicIdPartition topicIdPartition() {
        return topicIdPartition;
    }

    /**
     * @return the record value: the type, the topic name (a 2-byte length then UTF-8), the topic
     * id, partition, message id and flag
     */
    public byte[] serializeValue() {
        // The name is measured in UTF-8 bytes, not characters, because the length prefix counts
        // bytes.
        byte[] topic = topicIdPartition.topic().getBytes(StandardCharsets.UTF_8);
        // For topic "orders" (6 bytes), the type is at byte 0, the length at 1, the name at 3, the
        // topic id at 9, the partition at 25, the message id at 29 and the flag at 45.
        return ByteBuffer.allocate(44 + topic.length)
            .put(TYPE_ID)
            .putShort((short) topic.length)
            .put(topic)
            .putLong(topicIdPartition.topicId().getMostSignificantBits())
            .putLong(topicIdPartition.topicId().getLeastSignificantBits())
            .putInt(topicIdPartition.partition())
            .putLong(messageId.getMostSignificantBits())
            .putLong(messageId.getLeastSignificantBits())
            .put((byte) (deleteLocalState ? 1 : 0))
            .array();
    }

    /**
     * Reads a value written by {@link #serializeValue()}.
     */
    public static TierPartitionFence deserializeValue(byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        // The type byte is checked first, so another event type is rejected rather than misread as
        // a fence.
        if (buffer.get() != TYPE_ID)
            throw new IllegalArgumentException("Not a TierPartitionFence event");
        // The signed 2-byte length sizes the name buffer, and get(topic) then reads exactly that
        // many bytes.
        byte[] topic = new byte[buffer.getShort()];
        buffer.get(topic);
        // Java evaluates arguments left to right, so the first long read becomes the most
        // significant half, matching the write order.
        UUID topicId = new UUID(buffer.getLong(), buffer.getLong());
        int partition = buffer.getInt();
        UUID messageId = new UUID(buffer.getLong(), buffer.getLong());
        // Any nonzero flag byte reads as true.
        return new TierPartitionFence(new TopicIdPartition(new String(topic, StandardCharsets.UTF_8), topicId, partition),
            messageId, buffer.get() != 0);
    }

    @Override
    public String toString() {
        return "TierPartitionFence(topicIdPartition=" + topicIdPartition + ", messageId=" + messageId +
            ", deleteLocalState=" + deleteLocalState + ")";
    }
}
