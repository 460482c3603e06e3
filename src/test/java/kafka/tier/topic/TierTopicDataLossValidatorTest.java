/*
 * Builds TierTopicDataLossValidator through DataLossDetectionExample.createValidator and drives
 * detectDataLossInTierTopicHead. Each test writes tier state files into a fresh log directory and
 * scripts the tier topic partitions with cluster.describe: leader, epoch start offsets, log end
 * offset and an optional error. It then checks the response, the JSON report read back from
 * LocalS3, the metrics, and the fence records in the MockProducer history. In these cases a user
 * partition has data loss when the leader's epoch holding its materialized epoch ends at or before
 * its materialized offset. LocalS3 and the object store are class-wide; directory, cluster,
 * producer and metrics are per test.
 */
package kafka.tier.topic;

import com.amazonaws.services.s3.AmazonS3;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.robothy.s3.rest.LocalS3;
import com.robothy.s3.rest.bootstrap.LocalS3Mode;

import io.confluent.kafka.storage.checksum.Algorithm;
import io.confluent.rest.TierTopicHeadDataLossDetectionRequest;
import io.confluent.rest.TierTopicHeadDataLossDetectionResponse;
import io.confluent.rest.TierTopicHeadDataLossDetectionResponse.CompletionStatus;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kafka.log.LogManager;
import kafka.server.KafkaConfig;
import kafka.tier.TopicIdPartition;
import kafka.tier.domain.TierPartitionFence;
import kafka.tier.state.FileTierPartitionState;
import kafka.tier.state.Header;
import kafka.tier.state.OffsetAndEpoch;
import kafka.tier.state.TierPartitionStatus;
import kafka.tier.store.S3TierObjectStore;
import kafka.tier.store.S3TierObjectStoreConfig;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.tools.TierObjectStoreFactory;
import kafka.tier.topic.example.DataLossDetectionExample;
import kafka.tier.topic.example.InMemoryTierTopicCluster;
import kafka.tier.topic.recovery.ValidationSource;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the tier topic data loss validator, wired as DataLossDetectionExample wires it: log
 * directories with tier state files, the in-memory cluster, a MockProducer, the S3 store on LocalS3.
 * The tier topic has two partitions; this broker is broker 1, the tier topic leader is broker 2.
 */
public class TierTopicDataLossValidatorTest {
    /**
     * Reports are uploaded to this bucket by the shared store, and tests read them back with the
     * raw client.
     */
    private static final String BUCKET = "reports";
    private static final TopicPartition TTP0 = new TopicPartition("_tier_state", 0);
    private static final TopicPartition TTP1 = new TopicPartition("_tier_state", 1);
    private static final ValidationSource ON_DEMAND = ValidationSource.ON_DEMAND_VALIDATION;
    private static final ValidationSource UNCLEAN = ValidationSource.UNCLEAN_RESTART_VALIDATION;

    private static LocalS3 localS3;
    private static AmazonS3 s3;
    private static TierObjectStore store;

    /**
     * Not static, so each test gets an empty log directory and sees only the partitions it writes.
     */
    @TempDir
    File logDir;
    /**
     * Per test, like the producer and metrics below, because JUnit makes a new instance for each
     * test method. Scripted leaders and fence history therefore do not leak between tests.
     */
    private final InMemoryTierTopicCluster cluster = new InMemoryTierTopicCluster();
    /**
     * autoComplete true completes each send at once and records it in history(), which is where
     * fence records are checked.
     */
    private final MockProducer<byte[], byte[]> producer =
        new MockProducer<>(true, new ByteArraySerializer(), new ByteArraySerializer());
    private final Metrics metrics = new Metrics();

    @BeforeAll
    static void startObjectStore() {
        // Credentials come from system properties, and the EC2 metadata lookup is turned off so
        // the SDK does not probe an instance endpoint on a developer machine.
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretAccessKey", "test");
        System.setProperty("aws.secretKey", "test");
        System.setProperty("aws.disableEc2Metadata", "true");
        System.setProperty("com.amazonaws.sdk.disableEc2Metadata", "true");
        localS3 = LocalS3.builder().port(-1).mode(LocalS3Mode.IN_MEMORY).build();
        localS3.start();
        Properties props = new Properties();
        props.put(KafkaConfig.TierBackendProp(), "S3");
        props.put(KafkaConfig.BrokerIdProp(), "1");
        props.put(KafkaConfig.TierS3BucketProp(), BUCKET);
        props.put(KafkaConfig.TierS3RegionProp(), "us-west-2");
        props.put(KafkaConfig.TierS3EndpointOverrideProp(), "http://127.0.0.1:" + localS3.getPort());
        props.put(KafkaConfig.TierS3ForcePathStyleAccessProp(), "true");
        // The same config yields both the raw client used for bucket setup and reads, and the
        // store the validators upload through.
        S3TierObjectStoreConfig config = (S3TierObjectStoreConfig)
            TierObjectStoreUtils.generateBackendConfig(TierObjectStore.Backend.S3, props);
        s3 = S3TierObjectStore.client(config).client();
        s3.createBucket(BUCKET);
        store = TierObjectStoreFactory.getObjectStoreInstance(Time.SYSTEM, TierObjectStore.Backend.S3, config);
    }

    @AfterAll
    static void stopObjectStore() {
        TierObjectStoreFactory.closeBackendInstance(TierObjectStore.Backend.S3);
        s3.shutdown();
        localS3.shutdown();
    }

    /**
     * Writes the tier state file of a partition directory ("topic-0", or as renamed for deletion),
     * for a new topic id whose events go to the given tier topic partition, with the given last
     * materialized tier topic offset and epoch.
     */
    private TopicIdPartition materialized(String dirName, int ttp, long offset, int epoch) throws Exception {
        // Draws random topic ids until TierTopic.partition with 2 partitions maps the partition to
        // the wanted tier topic partition. The topic name is the text before the first '-', so
        // "d-0.5e2d1f-delete" gives "d".
        TopicIdPartition utp;
        do {
            utp = new TopicIdPartition(dirName.substring(0, dirName.indexOf('-')), UUID.randomUUID(), 0);
        } while (TierTopic.partition(utp, 2) != ttp);
        File dir = new File(logDir, dirName);
        assertTrue(dir.mkdir());
        // Only the header's last materialized offset and epoch matter to the validator; no segment
        // entries are written.
        FileTierPartitionState.write(FileTierPartitionState.path(dir, Algorithm.ADLER),
            new Header(utp.topicId(), 0, 0L, new OffsetAndEpoch(offset, Optional.of(epoch)), TierPartitionStatus.ONLINE),
            Collections.emptyList());
        return utp;
    }

    /**
     * Settings come as key, value pairs that override the defaults: detection and fencing enabled,
     * broker 1, 500 ms maximum timeout. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static KafkaConfig config(String... settings) {
        Properties props = new Properties();
        props.put(KafkaConfig.BrokerIdProp(), "1");
        props.put(KafkaConfig.TierTopicDataLossDetectionEnableProp(), "true");
        props.put(KafkaConfig.TierTopicDataLossDetectionMaxTimeoutMsProp(), "500");
        props.put(KafkaConfig.TierTopicFencingDuringDataLossEnableProp(), "true");
        for (int i = 0; i < settings.length; i += 2)
            props.put(settings[i], settings[i + 1]);
        return new KafkaConfig(props);
    }

    private TierTopicDataLossValidator validator(KafkaConfig config, Supplier<ConfluentAdmin> admin) throws Exception {
        // The in-memory cluster is passed in two roles, and the admin comes from the supplier, so
        // a test can put a scripted admin in its place.
        return DataLossDetectionExample.createValidator(config, logDir, cluster, admin, cluster, store,
            Time.SYSTEM, metrics);
    }

    private TierTopicDataLossValidator validator() throws Exception {
        return validator(config(), () -> cluster);
    }

    private TierTopicHeadDataLossDetectionResponse detect(TierTopicDataLossValidator validator,
                                                          ValidationSource source,
                                                          String identifier,
                                                          TopicPartition... allowList) throws Exception {
        // A timeout of -1 makes the validator fall back to its configured maximum, as
        // testReconfigureMaxTimeout shows.
        return validator.detectDataLossInTierTopicHead(
            new TierTopicHeadDataLossDetectionRequest(identifier, new HashSet<>(Arrays.asList(allowList))),
            source, producer, -1L, 20L);
    }

    private double metric(String name, ValidationSource source) {
        // The metric is looked up per validation source, so on-demand and unclean-restart values
        // are kept apart.
        return (double) metrics.metric(TierTopicDataLossValidatorMetrics.metricName(metrics, name, source)).metricValue();
    }

    /**
     * Collects the field names of a JSON object; the report is keyed by partition strings.
     */
    private static Set<String> names(JsonNode node) {
        Set<String> names = new HashSet<>();
        node.fieldNames().forEachRemaining(names::add);
        return names;
    }

    @Test
    public void testOnDemandWithoutDataLossChecksOnlyTheAllowedPartitions() throws Exception {
        // a (ttp 0) materialized offset 100 in epoch 3. ttp 0's epoch 3 starts at 50 and runs to
        // the end at 200, so a has no loss.
        materialized("a-0", 0, 100L, 3);
        materialized("b-0", 1, 100L, 3);
        // A log renamed for deletion is skipped, though it materialized past the leader's end.
        materialized("d-0.5e2d1f-delete", 0, 250L, 3);
        cluster.describe("_tier_state-0 leader=2 epochs=0:0,3:50 leo=200");
        // Epoch 3 ended at offset 90, before what b materialized: data loss, unless left out.
        cluster.describe("_tier_state-1 leader=2 epochs=0:0,3:50,4:90 leo=300");
        TierTopicDataLossValidator validator = validator();

        // Only ttp 0 is allowed, so b's loss on ttp 1 is never checked, and no report is uploaded
        // under this identifier.
        TierTopicHeadDataLossDetectionResponse response = detect(validator, ON_DEMAND, "no-loss", TTP0);
        assertEquals(CompletionStatus.SUCCESS, response.completionStatus());
        assertEquals("", response.dataLossReportPath());
        assertTrue(s3.listObjects(BUCKET).getObjectSummaries().stream()
            .noneMatch(object -> object.getKey().contains("no-loss")));

        // The report path carries the request identifier, and one tier topic partition with loss
        // is counted in the metric.
        assertTrue(detect(validator, ON_DEMAND, "loss", TTP1).dataLossReportPath().contains("loss"));
        assertEquals(1.0, metric(TierTopicDataLossValidatorMetrics.TIER_TOPIC_PARTITIONS_WITH_DATA_LOSS, ON_DEMAND));
        // No user partition maps to this tier topic partition: nothing to validate clears the metrics.
        response = detect(validator, ON_DEMAND, "nothing", new TopicPartition("_tier_state", 5));
        assertEquals(CompletionStatus.SUCCESS, response.completionStatus());
        assertEquals("", response.dataLossReportPath());
        // The run that validated nothing resets the count set by the previous run to 0.
        assertEquals(0.0, metric(TierTopicDataLossValidatorMetrics.TIER_TOPIC_PARTITIONS_WITH_DATA_LOSS, ON_DEMAND));
    }

    @Test
    public void testOnDemandDataLossIsReportedAndUploadedWithoutFencing() throws Exception {
        // c materialized 30 in epoch 3, below where epoch 0 ends (40), so c has no loss and is
        // absent from the report, while a at 100 is past it.
        TopicIdPartition epochChanged = materialized("a-0", 0, 100L, 3);
        materialized("c-0", 0, 30L, 3);
        TopicIdPartition truncated = materialized("b-0", 1, 100L, 3);
        // The leader of ttp 0 has no epoch 3: it answers epoch 0, ending at 40. c is below 40.
        cluster.describe("_tier_state-0 leader=2 epochs=0:0,5:40 leo=200");
        // The leader of ttp 1 ends at 100, not past what b materialized.
        cluster.describe("_tier_state-1 leader=2 epochs=0:0,3:50 leo=100");
        // This broker (1) leads a-0, so the report marks a as leader.
        cluster.describe("a-0 leader=1");

        // An empty allow list checks every tier topic partition.
        TierTopicHeadDataLossDetectionResponse response = detect(validator(), ON_DEMAND, "data-loss");
        assertEquals(CompletionStatus.SUCCESS, response.completionStatus());
        JsonNode report = new ObjectMapper().readTree(s3.getObjectAsString(BUCKET, response.dataLossReportPath()));
        assertEquals(new HashSet<>(Arrays.asList(TTP0.toString(), TTP1.toString())),
            names(report.get("tierTopicPartitionsWithDataLoss")));
        JsonNode userPartitions = report.get("userPartitionsWithDataLoss");
        assertEquals(new HashSet<>(Arrays.asList(epochChanged.toString(), truncated.toString())), names(userPartitions));
        assertTrue(userPartitions.get(epochChanged.toString()).get("isLeader").asBoolean());
        // The end epoch reported for ttp 0 is the epoch the leader answered (0), not the requested
        // 3.
        assertEquals(0, report.get("tierTopicPartitionsWithDataLoss").get(TTP0.toString()).get("tierTopicEndEpoch").asInt());
        // On-demand runs only report and upload; no fence record is sent.
        assertTrue(producer.history().isEmpty());
    }

    @Test
    public void testUncleanRestartFencesAffectedUserPartitions() throws Exception {
        materialized("a-0", 0, 100L, 3);
        // On ttp 1, epoch 3 ends at 80, before b's offset 100, so b is the only partition with
        // loss.
        TopicIdPartition lossy = materialized("b-0", 1, 100L, 3);
        cluster.describe("_tier_state-0 leader=2 epochs=0:0,3:50 leo=200");
        cluster.describe("_tier_state-1 leader=2 epochs=0:0,3:50,4:80 leo=200");
        // With the clean shutdown marker present, a validator built now refuses unclean-restart
        // validation.
        File marker = new File(logDir, LogManager.CLEAN_SHUTDOWN_FILE);
        assertTrue(marker.createNewFile());
        TierTopicDataLossValidator afterCleanShutdown = validator();
        assertThrows(UnsupportedOperationException.class, () -> detect(afterCleanShutdown, UNCLEAN, "clean"));
        assertTrue(marker.delete());

        String fencing = KafkaConfig.TierTopicFencingDuringDataLossEnableProp();
        // With fencing disabled the loss is still found, but nothing is sent.
        detect(validator(config(fencing, "false"), () -> cluster), UNCLEAN, "fencing-disabled");
        assertTrue(producer.history().isEmpty());
        TierTopicHeadDataLossDetectionResponse response = detect(validator(), UNCLEAN, "fenced");
        assertEquals(CompletionStatus.SUCCESS, response.completionStatus());
        // Exactly one fence, for b, sent to the tier topic partition its events map to.
        List<ProducerRecord<byte[], byte[]>> sent = producer.history();
        assertEquals(1, sent.size());
        assertEquals(TTP1, new TopicPartition(sent.get(0).topic(), sent.get(0).partition()));
        assertEquals(lossy, TierPartitionFence.deserializeValue(sent.get(0).value()).topicIdPartition());

        // Every send now fails, so the fence for b cannot be written and the run reports FAILURE,
        // naming the unfenced partition.
        producer.sendException = new KafkaException("tier topic unavailable");
        response = detect(validator(), UNCLEAN, "not-fenced");
        assertEquals(CompletionStatus.FAILURE, response.completionStatus());
        assertTrue(response.errorMessages().get(0).endsWith("Partitions not fenced: [" + lossy + "]"));
    }

    @Test
    public void testPendingPartitionsTimeOutAndALeaderChangeIsRetried() throws Exception {
        materialized("a-0", 0, 100L, 3);
        materialized("b-0", 1, 100L, 3);
        // ttp 0 answers with an error and ttp 1 has no leader (-1), so both stay pending until the
        // 500 ms maximum runs out.
        cluster.describe("_tier_state-0 leader=2 epochs=0:0,3:50 leo=200 error=NOT_LEADER_OR_FOLLOWER");
        cluster.describe("_tier_state-1 leader=-1");
        long startMs = System.currentTimeMillis();
        TierTopicHeadDataLossDetectionResponse response = detect(validator(), ON_DEMAND, "timeout");
        // With a -1 timeout the run lasts the full configured 500 ms.
        assertTrue(System.currentTimeMillis() - startMs >= 500);
        assertEquals(CompletionStatus.FAILURE, response.completionStatus());
        assertEquals(1, response.errorMessages().size());
        assertTrue(response.errorMessages().get(0).startsWith(
            "Tier topic data loss detection timed out after 500 ms. Validation could not be completed for 2"));
        // A report is still uploaded on timeout, listing both partitions as not validated.
        JsonNode report = new ObjectMapper().readTree(s3.getObjectAsString(BUCKET, response.dataLossReportPath()));
        assertEquals(2, report.get("tierTopicPartitionsNotValidated").size());

        // ttp 0 has data loss, but its leader changes between the two replica status reads: it stays
        // pending, and the next round asks the new leader.
        cluster.describe("_tier_state-0 leader=2 epochs=0:0,3:50,4:80 leo=200");
        cluster.describe("_tier_state-1 leader=2 epochs=0:0,3:50 leo=200");
        AtomicInteger reads = new AtomicInteger();
        // Counts replica status reads and, on the second, moves ttp 0 to leader 3 with a new epoch
        // 5 at 200 before answering.
        ConfluentAdmin admin = (partitions, options) -> {
            if (reads.incrementAndGet() == 2)
                cluster.describe("_tier_state-0 leader=3 epochs=0:0,3:50,4:80,5:200 leo=200");
            return cluster.replicaStatus(partitions, options);
        };
        response = detect(validator(config(), () -> admin), ON_DEMAND, "leader-change");
        assertEquals(CompletionStatus.SUCCESS, response.completionStatus());
        report = new ObjectMapper().readTree(s3.getObjectAsString(BUCKET, response.dataLossReportPath()));
        // ttp 1 (epoch 3 runs to 200, past 100) stays clean. ttp 0's loss is reported once the new
        // leader is asked.
        assertEquals(Set.of(TTP0.toString()), names(report.get("tierTopicPartitionsWithDataLoss")));
    }

    @Test
    public void testRefusals() throws Exception {
        materialized("a-0", 0, 100L, 3);
        cluster.describe("_tier_state-0 leader=2 epochs=0:0,3:50 leo=200");
        // ttp 1 has a leader but nothing materialized maps to it in this test.
        cluster.describe("_tier_state-1 leader=2 epochs=0:0 leo=0");
        TierTopicDataLossValidator disabled =
            validator(config(KafkaConfig.TierTopicDataLossDetectionEnableProp(), "false"), () -> cluster);
        assertThrows(UnsupportedOperationException.class, () -> detect(disabled, ON_DEMAND, "disabled"));
        TierTopicDataLossValidator validator = validator();
        // A null validation source is refused the same way as disabled detection.
        assertThrows(UnsupportedOperationException.class, () -> detect(validator, null, "no-source"));
        // After shutdown the same validator refuses further runs.
        validator.shutdown();
        assertThrows(UnsupportedOperationException.class, () -> detect(validator, ON_DEMAND, "shut-down"));
    }

    @Test
    public void testReconfigureMaxTimeout() throws Exception {
        materialized("a-0", 0, 100L, 3);
        // The error keeps ttp 0 pending, so the run can only end by timing out, which exposes the
        // timeout in force.
        cluster.describe("_tier_state-0 leader=2 epochs=0:0,3:50 leo=200 error=NOT_LEADER_OR_FOLLOWER");
        TierTopicDataLossValidator validator = validator();
        String maxTimeout = KafkaConfig.TierTopicDataLossDetectionMaxTimeoutMsProp();
        // A negative maximum fails validation, while 0 passes.
        assertThrows(ConfigException.class, () -> validator.validateReconfiguration(config(maxTimeout, "-1")));
        validator.validateReconfiguration(config(maxTimeout, "0"));
        // Only the new config (100 ms) matters to the run below; the old one is the unchanged
        // default.
        validator.reconfigure(config(), config(maxTimeout, "100"));

        // A timeout of -1 takes the reconfigured maximum, not the 500 ms the validator was built with.
        long startMs = System.currentTimeMillis();
        TierTopicHeadDataLossDetectionResponse response = detect(validator, ON_DEMAND, "reconfigured", TTP0);
        assertTrue(System.currentTimeMillis() - startMs < 500);
        assertEquals(CompletionStatus.FAILURE, response.completionStatus());
        assertTrue(response.errorMessages().get(0).startsWith("Tier topic data loss detection timed out after 100 ms."),
            response.errorMessages().toString());
    }
}
