// Example (a stand-in for the broker's part): wires a TierTopicDataLossValidator as a broker does,
// from a broker properties file, a log directory and a cluster description (see
// InMemoryTierTopicCluster), runs one detection and prints what it did.
package kafka.tier.topic.example;

import io.confluent.rest.TierTopicHeadDataLossDetectionRequest;
import io.confluent.rest.TierTopicHeadDataLossDetectionResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import kafka.cluster.Partition;
import kafka.log.LogManager;
import kafka.server.KafkaConfig;
import kafka.server.LeaderEndpointSupplier;
import kafka.server.ReplicaManager;
import kafka.tier.domain.TierPartitionFence;
import kafka.tier.store.S3TierObjectStore;
import kafka.tier.store.S3TierObjectStoreConfig;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.tools.TierObjectStoreFactory;
import kafka.tier.topic.TierTopic;
import kafka.tier.topic.TierTopicDataLossValidator;
import kafka.tier.topic.TierTopicManagerConfig;
import kafka.tier.topic.recovery.ValidationSource;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.PartitionResult;
import org.apache.kafka.clients.admin.ReplicaStatusOptions;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.utils.Time;

/**
 * Runs one tier topic head data loss detection:
 * <pre>
 * DataLossDetectionExample BROKER_PROPERTIES LOG_DIR CLUSTER_DESCRIPTION VALIDATION_SOURCE [IDENTIFIER [TTP,...]]
 * </pre>
 * VALIDATION_SOURCE is ON_DEMAND_VALIDATION or UNCLEAN_RESTART_VALIDATION; TTP names a tier topic
 * partition to check ("topic-partition"), all are checked without them.
 */
public class DataLossDetectionExample {

    /**
     * Creates the validator as the broker does: the logs of the log directory, the partitions
     * whose leader is this broker, the tier topic with the number of partitions the cluster has.
     */
    public static TierTopicDataLossValidator createValidator(KafkaConfig config,
                                                             File logDir,
                                                             InMemoryTierTopicCluster cluster,
                                                             Supplier<ConfluentAdmin> adminClientSupplier,
                                                             LeaderEndpointSupplier leaderEndpointSupplier,
                                                             TierObjectStore tierObjectStore,
                                                             Time time,
                                                             Metrics metrics) throws Exception {
        LogManager logManager = new LogManager(Collections.singletonList(logDir));
        Set<TopicPartition> hosted = new HashSet<>();
        logManager.allLogs().foreach(log -> hosted.add(log.topicPartition()));
        List<Partition> leaderPartitions = new ArrayList<>();
        for (java.util.Map.Entry<TopicPartition, KafkaFuture<PartitionResult>> entry :
                cluster.replicaStatus(hosted, new ReplicaStatusOptions()).partitionResults().entrySet()) {
            if (!entry.getValue().isCompletedExceptionally() && entry.getValue().get().leaderId() == config.brokerId())
                leaderPartitions.add(new Partition(entry.getKey()));
        }
        TierTopic tierTopic = new TierTopic(config.confluentConfig().tierTopicName());
        tierTopic.initialize(cluster.numPartitions(tierTopic.topicName()));
        return new TierTopicDataLossValidator(new TierTopicManagerConfig(config),
            tierTopic,
            tierObjectStore,
            new ReplicaManager(logManager, leaderPartitions),
            adminClientSupplier,
            leaderEndpointSupplier,
            time,
            metrics);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: DataLossDetectionExample BROKER_PROPERTIES LOG_DIR CLUSTER_DESCRIPTION " +
                "ON_DEMAND_VALIDATION|UNCLEAN_RESTART_VALIDATION [IDENTIFIER [TTP,...]]");
            System.exit(1);
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            props.load(in);
        }
        KafkaConfig config = new KafkaConfig(props);
        InMemoryTierTopicCluster cluster = InMemoryTierTopicCluster.load(Paths.get(args[2]));
        ValidationSource source = ValidationSource.valueOf(args[3]);
        String identifier = args.length > 4 ? args[4] : "example";
        Set<TopicPartition> allowList = new HashSet<>();
        if (args.length > 5) {
            for (String name : args[5].split(",")) {
                int index = name.lastIndexOf('-');
                allowList.add(new TopicPartition(name.substring(0, index), Integer.parseInt(name.substring(index + 1))));
            }
        }

        TierObjectStore.Backend backend = TierObjectStore.Backend.valueOf(props.getProperty(KafkaConfig.TierBackendProp()));
        S3TierObjectStoreConfig storeConfig =
            (S3TierObjectStoreConfig) TierObjectStoreUtils.generateBackendConfig(backend, props);
        TierObjectStore tierObjectStore = TierObjectStoreFactory.getObjectStoreInstance(Time.SYSTEM, backend, storeConfig);
        // The validator sends its fences through this producer; a MockProducer with autoComplete
        // true completes each send at once and only keeps it in history(), so nothing reaches a
        // Kafka topic, and main prints the fences from that history.
        MockProducer<byte[], byte[]> producer =
            new MockProducer<>(true, new ByteArraySerializer(), new ByteArraySerializer());
        TierTopicDataLossValidator validator = createValidator(config, new File(args[1]), cluster,
            () -> cluster, cluster, tierObjectStore, Time.SYSTEM, new Metrics());
        try {
            TierTopicHeadDataLossDetectionResponse response = validator.detectDataLossInTierTopicHead(
                new TierTopicHeadDataLossDetectionRequest(identifier, allowList), source, producer, -1L);
            System.out.println(response);
            if (!response.dataLossReportPath().isEmpty()) {
                System.out.println("Report " + response.dataLossReportPath() + ":");
                System.out.println(S3TierObjectStore.client(storeConfig).client()
                    .getObjectAsString(storeConfig.s3Bucket, response.dataLossReportPath()));
            }
            for (ProducerRecord<byte[], byte[]> record : producer.history()) {
                System.out.println("Fence sent to " + record.topic() + "-" + record.partition() + ": " +
                    TierPartitionFence.deserializeValue(record.value()));
            }
        } finally {
            validator.shutdown();
            TierObjectStoreFactory.closeBackendInstance(backend);
        }
    }
}
