/*
 * Pairs a topic id with a TopicPartition built from the topic name and partition number. Equality
 * and hashing use both, so the same name and partition under two topic ids are different keys.
 */
package kafka.tier;

import java.util.Objects;
import java.util.UUID;

import org.apache.kafka.common.TopicPartition;

/**
 * A user topic partition together with the id of its topic.
 */
public class TopicIdPartition {
    private final UUID topicId;
    private final TopicPartition topicPartition;

    public TopicIdPartition(String topic, UUID topicId, int partition) {
        // A null id throws NullPointerException here, so equals and hashCode never meet one.
        this.topicId = Objects.requireNonNull(topicId);
        this.topicPartition = new TopicPartition(topic, partition);
    }

    public TopicPartition topicPartition() {
        return topicPartition;
    }

    public String topic() {
        return topicPartition.topic();
    }

    public UUID topicId() {
        return topicId;
    }

    public int partition() {
        return topicPartition.partition();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TopicIdPartition that = (TopicIdPartition) o;
        return topicId.equals(that.topicId) && topicPartition.equals(that.topicPartition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topicId, topicPartition);
    }

    @Override
    public String toString() {
        // Example: topic orders, partition 3 gives orders-3- followed by the id.
        return topicPartition + "-" + topicId;
    }
}
