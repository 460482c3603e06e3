/*
 * Runs InspectTieredObjects.main end to end against an in-process LocalS3 bucket and a partition
 * directory whose tier state file lists six segments. setUp uploads the segments through the S3
 * tier object store, closes that store, writes the state file and hooks a handler onto the tool's
 * logger. Each test then calls main and asserts on the captured log lines or on files the tool
 * wrote. The bucket, the directory and the random topic id are class-wide, so setUp must run
 * first, and objects put by one test stay in the bucket for the others.
 */
package kafka.tier.tools;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;
import com.robothy.s3.rest.LocalS3;
import com.robothy.s3.rest.bootstrap.LocalS3Mode;

import io.confluent.kafka.storage.checksum.Algorithm;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import kafka.tier.TopicIdPartition;
import kafka.tier.domain.TierObjectMetadata;
import kafka.tier.state.FileTierPartitionState;
import kafka.tier.state.Header;
import kafka.tier.state.OffsetAndEpoch;
import kafka.tier.state.TierPartitionStatus;
import kafka.tier.store.OpaqueData;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.store.objects.ObjectType;
import kafka.tier.store.objects.TierSegmentUpload;
import kafka.tier.store.objects.metadata.DurabilityAuditsOffsetMapMetadata;
import kafka.tier.store.objects.metadata.ObjectMetadata;
import kafka.tier.store.objects.metadata.TierPartitionStateSnapshotMetadata;
import kafka.utils.CoreUtils;

import net.sourceforge.argparse4j.inf.ArgumentParserException;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tool's jobs through its main, on a partition directory whose segments are uploaded to LocalS3 in process.
 */
public class InspectTieredObjectsTest {
    /**
     * Messages captured by the handler added in setUp. Cleared before each test; tests slice it
     * from a header line the tool logs.
     */
    private static final List<String> LOGGED = new ArrayList<>();
    /**
     * A random topic id per run, so keys and the /tmp output directory differ between runs.
     */
    private static final TopicIdPartition PARTITION = new TopicIdPartition("orders", UUID.randomUUID(), 0);
    /**
     * Kept in upload order, so index i holds base offset i * 100; key() looks segments up by that
     * index.
     */
    private static final List<ObjectMetadata> SEGMENTS = new ArrayList<>();
    private static LocalS3 localS3;
    private static AmazonS3 s3;
    private static String config;
    private static String logDir;

    /**
     * Static because setUp is static and writes both the config file and the partition directory
     * here.
     */
    @TempDir
    static Path dir;

    /**
     * Segments at base offsets 0 to 500 without transaction index; the one at 100 uploaded twice, the second time
     * with a transaction index, and with a durability audits offset map.
     */
    @BeforeAll
    public static void setUp() throws Exception {
        // The AWS SDK reads these system properties for credentials, so clients that do not take
        // the keys from the config file still sign requests.
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretAccessKey", "test");
        System.setProperty("aws.secretKey", "test");
        // The port actually used is read back with getPort after start and goes into both the
        // client endpoint and the config file.
        localS3 = LocalS3.builder().port(-1).mode(LocalS3Mode.IN_MEMORY).build();
        localS3.start();
        String endpoint = "http://127.0.0.1:" + localS3.getPort();
        s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, "us-west-2"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test"))).build();
        s3.createBucket("tier-bucket");
        // Versioning keeps both uploads of segment 1 as separate versions, which
        // testListVersionsOfSegmentsInRange counts.
        s3.setBucketVersioningConfiguration(new SetBucketVersioningConfigurationRequest("tier-bucket",
                new BucketVersioningConfiguration(BucketVersioningConfiguration.ENABLED)));
        // A broker's settings may hold a key prefix: the tool names keys without one, and so must its store.
        config = Files.writeString(dir.resolve("tier.config"), "tier.backend=S3\ntier.s3.bucket=tier-bucket\n"
                + "tier.s3.prefix=ignored\n"
                + "tier.s3.region=us-west-2\ntier.s3.force.path.style.access=true\ntier.s3.endpoint.override="
                + endpoint + "\n").toString();
        File partitionDir = Files.createDirectory(dir.resolve("orders-0")).toFile();
        logDir = partitionDir.getPath();

        // Reads the config file written above and requires the object store's mandatory
        // properties, as the tool does.
        Properties props = Utils.loadProps(config, TierObjectStoreUtils.OBJECT_STORE_REQUIRED_PROPERTIES);
        // Closes any S3 instance the factory holds, so the next call builds one from these
        // settings.
        TierObjectStoreFactory.closeBackendInstance(TierObjectStore.Backend.S3);
        TierObjectStore store = TierObjectStoreFactory.getObjectStoreInstance(Time.SYSTEM, TierObjectStore.Backend.S3,
                TierObjectStoreUtils.generateBackendConfig(TierObjectStore.Backend.S3, props));
        File file = Files.writeString(dir.resolve("file"), "bytes").toFile();
        List<TierObjectMetadata> entries = new ArrayList<>();
        // Six segments at base offsets 0, 100, ..., 500. One small file serves as segment, offset
        // index, timestamp index and producer state, and a one-byte buffer serves as epoch state.
        // The flag set only for offset 100 matches that segment getting a transaction index below.
        for (long offset = 0; offset <= 500; offset += 100) {
            ObjectMetadata md = new ObjectMetadata(PARTITION, UUID.randomUUID(), 0, offset, offset == 100, true, true,
                    OpaqueData.ZEROED, Optional.empty());
            SEGMENTS.add(md);
            // The tier state entry uses the same object id as the upload, so the tool finds these
            // objects from the state file.
            entries.add(new TierObjectMetadata(PARTITION, md.objectId(), 0, offset, offset == 100, true, true,
                    Optional.empty()));
            store.putSegment(new TierSegmentUpload<>(md, file, file, file, Optional.of(file), Optional.empty(),
                    Optional.of(ByteBuffer.wrap(new byte[] {1})), Optional.empty()));
        }
        // Uploads segment 1 again under the same object id, this time with a transaction index.
        // Every type it had before now has two versions, and the transaction index has one.
        ObjectMetadata md = SEGMENTS.get(1);
        store.putSegment(new TierSegmentUpload<>(md, file, file, file, Optional.of(file),
                Optional.of(ByteBuffer.wrap(new byte[] {2})), Optional.of(ByteBuffer.wrap(new byte[] {2})),
                Optional.empty()));
        // The durability audits offset map exists only for segment 1 and has a single version.
        store.putBuffer(new DurabilityAuditsOffsetMapMetadata(PARTITION, md.objectId()), ByteBuffer.wrap(new byte[] {3}),
                ObjectType.DA_OFFSET_MAP);
        // The tool opens its own store from the config file, so the instance used for uploads is
        // closed here.
        TierObjectStoreFactory.closeBackendInstance(TierObjectStore.Backend.S3);
        // Log end offset 599 covers the six segments, and the entries list the same six object ids
        // in offset order.
        FileTierPartitionState.write(FileTierPartitionState.path(partitionDir, Algorithm.ADLER), new Header(
                PARTITION.topicId(), 0, 599L, new OffsetAndEpoch(599L, Optional.of(0)), TierPartitionStatus.ONLINE),
                entries);

        // Captures the tool's java.util.logging messages. The handler stays attached for the whole
        // class.
        Logger.getLogger("InspectTieredObjects").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOGGED.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @AfterAll
    public static void tearDown() {
        s3.shutdown();
        localS3.shutdown();
    }

    @BeforeEach
    public void clearLog() {
        LOGGED.clear();
    }

    /**
     * Runs the topic subcommand over [start, end]; with get true the tool downloads the objects
     * instead of listing them.
     */
    private static void topic(String start, String end, boolean get) throws Exception {
        InspectTieredObjects.main(new String[] {"topic", "--tier.config", config, "--log.dir", logDir,
            "--start.offset", start, "--end.offset", end, "--get", String.valueOf(get)});
    }

    /**
     * Builds keys with an empty prefix, as the tool does whatever tier.s3.prefix says. The offset
     * map is keyed by its own metadata, built from the segment's object id.
     */
    private static String key(int segment, ObjectType type) {
        return TierObjectStoreUtils.keyPath("", type == ObjectType.DA_OFFSET_MAP
                ? new DurabilityAuditsOffsetMapMetadata(PARTITION, SEGMENTS.get(segment).objectId())
                : SEGMENTS.get(segment), type);
    }

    private static final List<ObjectType> TYPES = Arrays.asList(ObjectType.SEGMENT, ObjectType.OFFSET_INDEX,
            ObjectType.TIMESTAMP_INDEX, ObjectType.TRANSACTION_INDEX, ObjectType.PRODUCER_STATE, ObjectType.EPOCH_STATE,
            ObjectType.DA_OFFSET_MAP);

    @Test
    public void testListVersionsOfSegmentsInRange() throws Exception {
        // Only the base offset counts: the segment at 0 spans 50 but is left out.
        topic("50", "100", false);
        // For segment 1: each type's key, then one line per version. That is 2 lines for the types
        // uploaded twice and 1 for the transaction index and the offset map.
        List<String> expected = new ArrayList<>();
        for (ObjectType type : TYPES) {
            expected.add(key(1, type));
            int versions = type == ObjectType.TRANSACTION_INDEX || type == ObjectType.DA_OFFSET_MAP ? 1 : 2;
            for (int i = 0; i < versions; i++)
                expected.add("\t\t");
        }
        // Version lines start with two tabs and carry version details that differ per run, so they
        // are cut down to the tabs alone. If the header is missing, indexOf gives -1, the slice
        // starts at 0, and the whole log fails the comparison.
        List<String> listed = LOGGED.subList(LOGGED.indexOf(
                "====== Printing blobs contained in each of the objects from the input range ======") + 1, LOGGED.size())
                .stream().map(line -> line.startsWith("\t\t") ? "\t\t" : line).collect(Collectors.toList());
        assertEquals(expected, listed);
    }

    @Test
    public void testGetFirstFiveSegments() throws Exception {
        // The tool writes fetched objects under /tmp in a directory named by the base64 topic id.
        Path out = Path.of("/tmp", CoreUtils.uuidToBase64(PARTITION.topicId()));
        try {
            topic("0", "500", true);
            Set<String> expected = new TreeSet<>();
            // Files from segments 0 to 4 only. The transaction index and the offset map are
            // expected for segment 1 alone, since no other segment has them.
            for (int segment = 0; segment < 5; segment++)
                for (ObjectType type : TYPES)
                    if (segment == 1 || type != ObjectType.TRANSACTION_INDEX && type != ObjectType.DA_OFFSET_MAP)
                        expected.add(Path.of(key(segment, type)).getFileName().toString());
            assertEquals(expected, new TreeSet<>(Arrays.asList(out.toFile().list())));
            // Fetching the never-uploaded transaction index of segment 0 is logged as a retriable
            // exception, and the run goes on with the other objects.
            assertTrue(LOGGED.stream().anyMatch(line -> line.startsWith("Retriable exception while fetching "
                    + key(0, ObjectType.TRANSACTION_INDEX))), LOGGED.toString());

            // The output directory exists: reported, and nothing is fetched.
            LOGGED.clear();
            // Same topic id, so the same output directory already holds the first run's files.
            topic("100", "100", true);
            assertTrue(LOGGED.stream().anyMatch(line -> line.startsWith("Could not create directory " + out)));
            assertTrue(LOGGED.stream().noneMatch(line -> line.startsWith("Successfully copied")), LOGGED.toString());
        } finally {
            // Removes the output directory even when an assertion fails, so /tmp is not left with
            // the files.
            Utils.delete(out.toFile());
        }
    }

    @Test
    public void testListSnapshots() throws Exception {
        // Snapshot keys sit under a per-partition prefix. The third object belongs to partition 1
        // of the same topic and must not be listed for partition 0.
        String prefix = TierPartitionStateSnapshotMetadata.pathPrefix("", PARTITION);
        s3.putObject("tier-bucket", prefix + "599.tierstate", "state");
        s3.putObject("tier-bucket", prefix + "299.tierstate", "state");
        s3.putObject("tier-bucket", TierPartitionStateSnapshotMetadata.pathPrefix("",
                new TopicIdPartition("orders", PARTITION.topicId(), 1)) + "599.tierstate", "state");
        // The ftps subcommand takes the topic id in base64, the same form as the output directory
        // name.
        InspectTieredObjects.main(new String[] {"ftps", "--tier.config", config, "--topic.id",
            CoreUtils.uuidToBase64(PARTITION.topicId()), "--partition", "0"});
        List<String> listed = LOGGED.subList(LOGGED.indexOf(
                "====== Printing all snapshot files for given TopicPartition ======") + 1, LOGGED.size());
        // Compared as sets, so the order the bucket lists keys in is not asserted.
        assertEquals(new TreeSet<>(Arrays.asList(prefix + "599.tierstate", prefix + "299.tierstate")),
                new TreeSet<>(listed));
    }

    @Test
    public void testErrors() throws Exception {
        assertDoesNotThrow(() -> InspectTieredObjects.main(new String[] {"-h"}));
        // Without --log.dir the parser rejects the arguments. The next call, which lacks
        // --tier.config and --end.offset, gets past parsing, so only --log.dir is required here.
        assertThrows(ArgumentParserException.class, () ->
                InspectTieredObjects.main(new String[] {"topic", "--tier.config", config, "--start.offset", "0"}));
        File empty = Files.createDirectory(dir.resolve("empty-0")).toFile();
        // The directory exists but holds no tier state file; the message is checked word for word.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> InspectTieredObjects.main(
                new String[] {"topic", "--log.dir", empty.getPath(), "--start.offset", "0"}));
        assertEquals("No Tier state file found at the log directory", e.getMessage());

        // No segment in the range: the tool stops before it reads the (missing) object store settings.
        InspectTieredObjects.main(new String[] {"topic", "--tier.config", dir.resolve("missing").toString(),
            "--log.dir", logDir, "--start.offset", "1000", "--end.offset", "2000"});
        // Without a config file a store could not be built, so this line shows the range check
        // came first.
        assertTrue(LOGGED.contains("No tier metadata for the offset range"), LOGGED.toString());
    }
}
