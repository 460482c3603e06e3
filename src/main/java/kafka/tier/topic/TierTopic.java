/*
 * Maps each user partition to one tier topic partition by hashing a 20-byte key built from its
 * topic id and partition number. The partition count is unknown at construction, so initialize
 * must be called before toTierTopicPartition, which throws until then. The static key and
 * partition helpers use no instance state and work at any time.
 */
package kafka.tier.topic;

import java.nio.ByteBuffer;
import java.util.OptionalInt;

import kafka.tier.TopicIdPartition;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.utils.Utils;

/**
 * The tier topic: the topic that holds the tiering events of all user partitions. The events of a
 * user partition go to one tier topic partition, chosen from the hash of its key.
 */
public class TierTopic {
    private final String topicName;
    /**
     * Volatile so that a count set by initialize on one thread is seen by readers on other
     * threads; the OptionalInt is replaced as a whole, never changed in place.
     */
    private volatile OptionalInt numPartitions = OptionalInt.empty();

    public TierTopic(String topicName) {
        this.topicName = topicName;
    }

    /**
     * Sets the number of partitions, once the tier topic is known to exist.
     */
    public void initialize(int numPartitions) {
        this.numPartitions = OptionalInt.of(numPartitions);
    }

    public String topicName() {
        return topicName;
    }

    /**
     * @return the number of partitions of the tier topic, empty until it is initialized
     */
    public OptionalInt numPartitions() {
        return numPartitions;
    }

    /**
     * @return the tier topic partition that holds the events of the user partition
     * @throws IllegalStateException before the tier topic is initialized
     */
    public TopicPartition toTierTopicPartition(TopicIdPartition topicIdPartition) {
        if (!numPartitions.isPresent())
            throw new IllegalStateException("Tier topic " + topicName + " is not initialized");
        return new TopicPartition(topicName, partition(topicIdPartition, numPartitions.getAsInt()));
    }

    /**
     * @return the key of the user partition's tier topic records: its topic id, then its partition
     */
    public static byte[] key(TopicIdPartition topicIdPartition) {
        // 8 bytes for the most significant bits, 8 for the least, then 4 for the partition:
        // exactly 20, so array() returns the full buffer with no unused tail.
        return ByteBuffer.allocate(20)
            .putLong(topicIdPartition.topicId().getMostSignificantBits())
            .putLong(topicIdPartition.topicId().getLeastSignificantBits())
            .putInt(topicIdPartition.partition())
            .array();
    }

    /**
     * @return the tier topic partition number that holds the events of the user partition
     */
    public static int partition(TopicIdPartition topicIdPartition, int numPartitions) {
        // toPositive clears the sign bit so the modulo is never negative; for example, a positive
        // hash of 10 with 4 partitions gives partition 2.
        return Utils.toPositive(Utils.murmur2(key(topicIdPartition))) % numPartitions;
    }
}
