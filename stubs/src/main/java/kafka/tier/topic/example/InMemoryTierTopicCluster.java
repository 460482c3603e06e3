// Stand-in for the other brokers of the cluster, as the tier topic data loss validator sees them:
// it answers ConfluentAdmin.replicaStatus and the OffsetForLeaderEpoch requests of
// LeaderEndPoint.fetchEpochEndOffsets from an in-memory description of each partition.
package kafka.tier.topic.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kafka.server.LeaderEndPoint;
import kafka.server.LeaderEndpointSupplier;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.PartitionResult;
import org.apache.kafka.clients.admin.ReplicaStatusOptions;
import org.apache.kafka.clients.admin.ReplicaStatusResult;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.internals.KafkaFutureImpl;
import org.apache.kafka.common.message.OffsetForLeaderEpochRequestData.OffsetForLeaderPartition;
import org.apache.kafka.common.message.OffsetForLeaderEpochResponseData.EpochEndOffset;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.RecordBatch;

import scala.jdk.javaapi.CollectionConverters;

/**
 * An in-memory cluster. Each partition is described by one line:
 * <pre>
 * topic-partition leader=ID [epochs=EPOCH:START_OFFSET,...] [leo=LOG_END_OFFSET] [error=ERROR_NAME]
 * </pre>
 * The last of the epochs is the leader's current epoch; leader=-1 means the partition has no
 * leader; error makes the leader answer OffsetForLeaderEpoch with that error. Lines starting with
 * '#' and blank lines are skipped.
 */
public class InMemoryTierTopicCluster implements ConfluentAdmin, LeaderEndpointSupplier {
    private final Map<TopicPartition, PartitionDescription> partitions = new ConcurrentHashMap<>();

    private static class PartitionDescription {
        final int leaderId;
        final NavigableMap<Integer, Long> epochStartOffsets = new TreeMap<>();
        long logEndOffset;
        Errors error = Errors.NONE;

        PartitionDescription(int leaderId) {
            this.leaderId = leaderId;
        }

        OptionalInt leaderEpoch() {
            return epochStartOffsets.isEmpty() ? OptionalInt.empty() : OptionalInt.of(epochStartOffsets.lastKey());
        }
    }

    public static InMemoryTierTopicCluster load(Path descriptionFile) throws IOException {
        InMemoryTierTopicCluster cluster = new InMemoryTierTopicCluster();
        for (String line : Files.readAllLines(descriptionFile)) {
            if (!line.isBlank() && !line.trim().startsWith("#"))
                cluster.describe(line);
        }
        return cluster;
    }

    /**
     * Adds or replaces the partition that the line describes.
     */
    public void describe(String line) {
        String[] fields = line.trim().split("\\s+");
        int index = fields[0].lastIndexOf('-');
        TopicPartition topicPartition = new TopicPartition(fields[0].substring(0, index),
            Integer.parseInt(fields[0].substring(index + 1)));
        Map<String, String> values = new HashMap<>();
        for (int i = 1; i < fields.length; i++) {
            String[] keyValue = fields[i].split("=", 2);
            values.put(keyValue[0], keyValue[1]);
        }
        PartitionDescription description = new PartitionDescription(Integer.parseInt(values.get("leader")));
        if (values.containsKey("epochs")) {
            for (String epochAndOffset : values.get("epochs").split(",")) {
                String[] parts = epochAndOffset.split(":");
                description.epochStartOffsets.put(Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
            }
        }
        description.logEndOffset = Long.parseLong(values.getOrDefault("leo", "0"));
        if (values.containsKey("error"))
            description.error = Errors.valueOf(values.get("error"));
        partitions.put(topicPartition, description);
    }

    /**
     * @return the number of partitions of the topic described
     */
    public int numPartitions(String topic) {
        return (int) partitions.keySet().stream().filter(tp -> tp.topic().equals(topic)).count();
    }

    @Override
    public ReplicaStatusResult replicaStatus(Set<TopicPartition> topicPartitions, ReplicaStatusOptions options) {
        Map<TopicPartition, KafkaFuture<PartitionResult>> results = new HashMap<>();
        for (TopicPartition topicPartition : topicPartitions) {
            PartitionDescription description = partitions.get(topicPartition);
            KafkaFutureImpl<PartitionResult> future = new KafkaFutureImpl<>();
            if (description == null)
                future.completeExceptionally(new UnknownTopicOrPartitionException("Unknown partition " + topicPartition));
            else
                future.complete(new PartitionResult(description.leaderId, description.leaderEpoch()));
            results.put(topicPartition, future);
        }
        return new ReplicaStatusResult(results);
    }

    @Override
    public LeaderEndPoint get(int nodeId, int leaderId, String clientId) {
        // The broker's own leader endpoint sends OffsetForLeaderEpoch over the network to the
        // leader, and its close releases that connection. This one answers in process from the
        // descriptions, so nodeId and clientId are ignored and initiateClose and close do nothing.
        return new LeaderEndPoint() {
            @Override
            public scala.collection.Map<TopicPartition, EpochEndOffset> fetchEpochEndOffsets(
                    scala.collection.Map<TopicPartition, OffsetForLeaderPartition> request) {
                Map<TopicPartition, EpochEndOffset> response = new HashMap<>();
                CollectionConverters.asJava(request).forEach((topicPartition, partitionRequest) ->
                    response.put(topicPartition, endOffsetFor(leaderId, topicPartition, partitionRequest)));
                return CollectionConverters.asScala(response);
            }

            @Override
            public void initiateClose() {
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * Answers as the broker leaderId would: the end offset of the largest epoch not above the one
     * asked for, that is the start offset of the next higher epoch, or the log end offset for the
     * current epoch.
     */
    private EpochEndOffset endOffsetFor(int leaderId, TopicPartition topicPartition, OffsetForLeaderPartition request) {
        EpochEndOffset response = new EpochEndOffset()
            .setPartition(topicPartition.partition())
            .setLeaderEpoch(RecordBatch.NO_PARTITION_LEADER_EPOCH)
            .setEndOffset(-1L);
        PartitionDescription description = partitions.get(topicPartition);
        if (description == null)
            return response.setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code());
        if (description.leaderId != leaderId)
            return response.setErrorCode(Errors.NOT_LEADER_OR_FOLLOWER.code());
        if (description.error != Errors.NONE)
            return response.setErrorCode(description.error.code());
        OptionalInt currentEpoch = description.leaderEpoch();
        // Only leaderEpoch of the request is read. When currentLeaderEpoch is set, a real leader
        // also compares it with its own epoch: it answers FENCED_LEADER_EPOCH when it is lower and
        // UNKNOWN_LEADER_EPOCH when it is higher. This stub never does that.
        int epoch = request.leaderEpoch();
        if (epoch < 0 || !currentEpoch.isPresent())
            return response;
        if (epoch == currentEpoch.getAsInt())
            return response.setLeaderEpoch(epoch).setEndOffset(description.logEndOffset);
        Map.Entry<Integer, Long> higher = description.epochStartOffsets.higherEntry(epoch);
        if (higher == null)
            return response;
        Map.Entry<Integer, Long> floor = description.epochStartOffsets.floorEntry(epoch);
        return response.setLeaderEpoch(floor == null ? epoch : floor.getKey()).setEndOffset(higher.getValue());
    }
}
