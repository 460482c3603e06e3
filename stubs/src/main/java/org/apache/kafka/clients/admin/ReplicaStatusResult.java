// Stand-in for the result of ConfluentAdmin.replicaStatus (see ConfluentAdmin).
package org.apache.kafka.clients.admin;

import java.util.Map;

import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.TopicPartition;

/**
 * The answer of {@link ConfluentAdmin#replicaStatus}: one future per partition asked for.
 */
public class ReplicaStatusResult {
    private final Map<TopicPartition, KafkaFuture<PartitionResult>> partitionResults;

    public ReplicaStatusResult(Map<TopicPartition, KafkaFuture<PartitionResult>> partitionResults) {
        this.partitionResults = partitionResults;
    }

    public Map<TopicPartition, KafkaFuture<PartitionResult>> partitionResults() {
        return partitionResults;
    }
}
