/*
 * Helpers for the recovery tools: building option names, and writing a partition fence event into
 * the tier topic. The event goes to the partition and key that TierTopic computes for the event's
 * user partition.
 */
package kafka.tier.tools;

import java.util.concurrent.ExecutionException;

import kafka.tier.domain.TierPartitionFence;
import kafka.tier.topic.TierTopic;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Helpers of the tier recovery tools.
 */
public class RecoveryUtils {
    /**
     * @return the command line option of the given name, as "--name"
     */
    public static String makeArgument(String name) {
        return "--" + name;
    }

    /**
     * Sends the event to the tier topic partition that holds its user partition's events, and
     * waits for the send to complete.
     *
     * @throws ExecutionException if the send failed
     */
    public static RecordMetadata injectTierTopicEvent(Producer<byte[], byte[]> producer,
                                                      TierPartitionFence event,
                                                      String tierTopicName,
                                                      int numPartitions)
        throws InterruptedException, ExecutionException {
        // get() blocks until the send completes or fails. The partition is computed from
        // numPartitions, so callers pass the tier topic's partition count.
        return producer.send(new ProducerRecord<>(tierTopicName,
            TierTopic.partition(event.topicIdPartition(), numPartitions),
            TierTopic.key(event.topicIdPartition()),
            event.serializeValue())).get();
    }
}
