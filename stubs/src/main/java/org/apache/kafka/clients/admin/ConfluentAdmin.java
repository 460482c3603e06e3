// Stand-in for the broker-side admin client extension that reports the replica status of
// partitions (the admin client of kafka-clients has no such call). The in-memory cluster
// (kafka.tier.topic.example.InMemoryTierTopicCluster) implements it.
package org.apache.kafka.clients.admin;

import java.util.Set;

import org.apache.kafka.common.TopicPartition;

/**
 * An admin client that can describe the leader of partitions.
 */
public interface ConfluentAdmin {

    /**
     * Describes the current leader of each of the given partitions.
     */
    ReplicaStatusResult replicaStatus(Set<TopicPartition> partitions, ReplicaStatusOptions options);

    default void close() {
    }
}
