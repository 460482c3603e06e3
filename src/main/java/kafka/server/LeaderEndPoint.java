/*
 * Declares a connection to a leading broker that sends OffsetForLeaderEpoch requests and answers
 * per partition, with initiateClose and close to shut it down; LeaderEndpointSupplier.get hands
 * out instances.
 */
package kafka.server;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.message.OffsetForLeaderEpochRequestData.OffsetForLeaderPartition;
import org.apache.kafka.common.message.OffsetForLeaderEpochResponseData.EpochEndOffset;

import scala.collection.Map;

/**
 * A connection to the broker that leads some partitions.
 */
public interface LeaderEndPoint {

    /**
     * Sends an OffsetForLeaderEpoch request for the given partitions.
     *
     * @return the leader's answer for each partition; a partition that failed has an error code
     */
    Map<TopicPartition, EpochEndOffset> fetchEpochEndOffsets(Map<TopicPartition, OffsetForLeaderPartition> partitions);

    void initiateClose();

    void close();
}
