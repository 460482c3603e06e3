/*
 * Runs S3TierObjectStore against an in-memory LocalS3 server that is started once for the class,
 * on a bucket with versioning on, so that overwrites add versions and deletes leave delete
 * markers. Each store is built from broker-style Properties through TierObjectStoreFactory.
 * closeStore releases the factory's S3 backend after every test, and tests also call it midway
 * before they build a store with other properties. A separate AmazonS3 client shares the bucket:
 * it seeds objects and reads back bytes and user metadata without going through the store. Some
 * tests replace LocalS3 with a local HttpServer that gives every request the same reply, so they
 * can check how the store classifies failures.
 */
package kafka.tier.store;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;
import com.robothy.s3.rest.LocalS3;
import com.robothy.s3.rest.bootstrap.LocalS3Mode;
import com.sun.net.httpserver.HttpServer;

import io.confluent.kafka.storage.checksum.E2EChecksumProtectedObjectType;
import io.confluent.kafka.storage.checksum.E2EChecksumStore;
import io.confluent.kafka.storage.checksum.E2EChecksumUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.CRC32C;

import kafka.server.KafkaConfig;
import kafka.tier.TopicIdPartition;
import kafka.tier.exceptions.E2EChecksumInvalidException;
import kafka.tier.exceptions.TierObjectStoreFatalException;
import kafka.tier.exceptions.TierObjectStoreRetriableException;
import kafka.tier.store.objects.FragmentType;
import kafka.tier.store.objects.ObjectType;
import kafka.tier.store.objects.TierSegmentUpload;
import kafka.tier.store.objects.metadata.ObjectMetadata;
import kafka.tier.store.objects.metadata.SegmentAndMetadataLayout;
import kafka.tier.tools.TierObjectStoreFactory;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.storage.internals.utils.Throttler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The object store's jobs against LocalS3 in process, through the store as the broker and the tool create it.
 */
public class S3TierObjectStoreTest {
    /**
     * Versioning is enabled on this bucket in startLocalS3, and every key the store writes starts
     * with PREFIX.
     */
    private static final String BUCKET = "tier-bucket";
    private static final String PREFIX = "tier";
    /**
     * Shared by all tests and started only once, so objects written by one test stay visible to
     * the next; random topic ids keep their keys apart.
     */
    private static LocalS3 localS3;
    /**
     * Known only after start, because the port is read back from the running server.
     */
    private static String endpoint;
    /**
     * An AmazonS3 client independent of the store under test, used to seed objects and to check
     * what the store actually wrote.
     */
    private static AmazonS3 s3;

    /**
     * A new directory for each test; file() writes into it, and reusing a name such as "producer"
     * overwrites the earlier content.
     */
    @TempDir
    Path dir;
    /**
     * Set only by storeAnswering. closeStore stops it with no delay.
     */
    private HttpServer server;

    /**
     * Runs once before any test, because every test's default store points at this server.
     */
    @BeforeAll
    public static void startLocalS3() {
        // Dummy credentials, and no instance-metadata lookups by either SDK.
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretAccessKey", "test");
        System.setProperty("aws.secretKey", "test");
        System.setProperty("com.amazonaws.sdk.disableEc2Metadata", "true");
        System.setProperty("aws.disableEc2Metadata", "true");
        // IN_MEMORY keeps no objects beyond this run, and the real port is read back through
        // getPort after start.
        localS3 = LocalS3.builder().port(-1).mode(LocalS3Mode.IN_MEMORY).build();
        localS3.start();
        endpoint = "http://127.0.0.1:" + localS3.getPort();
        s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, "us-west-2"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test"))).build();
        s3.createBucket(BUCKET);
        // Versioning is what makes a second put create a second version and a delete leave a
        // marker, which the listing, restore and deleteVersions tests depend on.
        s3.setBucketVersioningConfiguration(new SetBucketVersioningConfigurationRequest(BUCKET,
                new BucketVersioningConfiguration(BucketVersioningConfiguration.ENABLED)));
    }

    /**
     * Shuts the client down before the server it talks to.
     */
    @AfterAll
    public static void stopLocalS3() {
        s3.shutdown();
        localS3.shutdown();
    }

    /**
     * Also called in the middle of tests, so that the next store built from different properties
     * is created from its own config and does not reuse this one's.
     */
    @AfterEach
    public void closeStore() {
        TierObjectStoreFactory.closeBackendInstance(TierObjectStore.Backend.S3);
        if (server != null)
            server.stop(0);
    }

    /**
     * The endpoint override points the store at LocalS3 or at a local HttpServer, and forcing
     * path-style matches how the raw client addresses the bucket.
     */
    private static Properties props(String endpoint) {
        Properties props = new Properties();
        props.put(KafkaConfig.TierBackendProp(), "S3");
        props.put(KafkaConfig.TierS3BucketProp(), BUCKET);
        props.put(KafkaConfig.TierS3PrefixProp(), PREFIX);
        props.put(KafkaConfig.TierS3RegionProp(), "us-west-2");
        props.put(KafkaConfig.TierS3EndpointOverrideProp(), endpoint);
        props.put(KafkaConfig.TierS3ForcePathStyleAccessProp(), "true");
        return props;
    }

    /**
     * Goes through the same factory and backend config generation that the broker uses. The cast
     * holds because the backend property is always S3 here.
     */
    private static S3TierObjectStore store(Properties props) {
        return (S3TierObjectStore) TierObjectStoreFactory.getObjectStoreInstance(Time.SYSTEM,
                TierObjectStore.Backend.valueOf(props.getProperty(KafkaConfig.TierBackendProp())),
                TierObjectStoreUtils.generateBackendConfig(TierObjectStore.Backend.S3, props));
    }

    private static S3TierObjectStore store() {
        return store(props(endpoint));
    }

    /**
     * A store whose endpoint, on this machine, answers every request with the given status, header and body.
     */
    private S3TierObjectStore storeAnswering(int status, String header, String value, byte[] body) throws IOException {
        // Port 0 lets the OS choose a free port, which is read back below to build the endpoint.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Drains the request body before replying, so an upload's bytes are consumed before
            // the canned response goes out.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add(header, value);
            // The length given equals the body length, so the client reads exactly these bytes as
            // the response.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return store(props("http://127.0.0.1:" + server.getAddress().getPort()));
    }

    /**
     * Random topic and object ids give every call its own keys. The three flags mark all the
     * optional objects as present or absent together.
     */
    private static ObjectMetadata metadata(boolean optionalObjects, Optional<SegmentAndMetadataLayout> layout) {
        return new ObjectMetadata(new TopicIdPartition("topic", UUID.randomUUID(), 3), UUID.randomUUID(), 1, 100L,
                optionalObjects, optionalObjects, optionalObjects, OpaqueData.ZEROED, layout);
    }

    /**
     * Position 0 and limit at the end, so remaining() is the string's UTF-8 byte length.
     */
    private static ByteBuffer buf(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Closes the response after reading it fully, so every read releases its stream.
     */
    private static String read(TierObjectStoreResponse response) throws IOException {
        try (TierObjectStoreResponse r = response) {
            return new String(r.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads the latest version of a key through the raw client, to check what reached the bucket
     * independently of the store's read path.
     */
    private static String stored(String key) throws IOException {
        return new String(s3.getObject(BUCKET, key).getObjectContent().readAllBytes(), StandardCharsets.UTF_8);
    }

    private File file(String name, String content) throws IOException {
        return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /**
     * Version summaries as "id" or "id:deleted", latest first, to compare the two SDKs' listings.
     */
    private static Map<String, List<String>> versions(Map<String, List<VersionInformation>> listing) {
        // Sorted keys let listings from the two SDKs compare equal whatever order each one returns
        // keys in.
        Map<String, List<String>> result = new TreeMap<>();
        // The sort compares only isLatest, so the latest version comes first. Stream.sorted is
        // stable on an ordered stream, so the other versions keep the listing's order.
        listing.forEach((key, versions) -> result.put(key, versions.stream()
                .map(v -> (S3VersionInformation) v)
                .sorted((a, b) -> Boolean.compare(b.isLatest(), a.isLatest()))
                .map(v -> v.getVersionId() + (v.isDeleteMarker() ? ":deleted" : ""))
                .collect(Collectors.toList())));
        return result;
    }

    @Test
    public void testListObjectWithAndWithoutVersions() throws Exception {
        S3TierObjectStore store = store();
        ObjectMetadata md = metadata(false, Optional.empty());
        // The same metadata and type map to the same key, so the second put adds a version instead
        // of a new key.
        String segment = store.putBuffer(md, buf("v1"), ObjectType.SEGMENT);
        store.putBuffer(md, buf("v2"), ObjectType.SEGMENT);
        String index = store.putBuffer(md, buf("i"), ObjectType.OFFSET_INDEX);
        // A null version id deletes without naming a version. On a versioned bucket this leaves a
        // delete marker, so index drops out of the live listing but still has entries once
        // versions are listed.
        store.deleteVersions(Arrays.asList(new TierObjectStore.KeyAndVersion(index, null)));
        // Listing by the random topic id's prefix returns only this test's objects from the shared
        // bucket.
        String partitionPrefix = PREFIX + "/" + md.topicIdPartition().topicId() + "/";

        // Without versions: the keys that are live, each with an empty list.
        Map<String, List<VersionInformation>> live = store.listObject(partitionPrefix, false);
        // Only the segment is live, because the index's latest entry is its delete marker.
        assertEquals(Map.of(segment, List.of()), live);
        // The async listing must agree exactly, down to the empty version lists.
        assertEquals(live, store.listObjectAsync(partitionPrefix, false).get());

        // With versions: every version and delete marker of each key.
        Map<String, List<String>> all = versions(store.listObject(partitionPrefix, true));
        // Two data versions, from the v1 and v2 puts.
        assertEquals(2, all.get(segment).size());
        assertEquals(2, all.get(index).size());
        // With the latest first, the index's delete marker comes before the version it hides.
        assertTrue(all.get(index).get(0).endsWith(":deleted"));
        assertFalse(all.get(index).get(1).endsWith(":deleted"));
        assertEquals(all, versions(store.listObjectAsync(partitionPrefix, true).get()));
    }

    @Test
    public void testGetFragmentsAndSnapshots() throws Exception {
        S3TierObjectStore store = store();
        ObjectMetadata md = metadata(false, Optional.empty());
        store.putBuffer(md, buf("old segment"), ObjectType.SEGMENT);
        store.putBuffer(md, buf("new segment"), ObjectType.SEGMENT);
        // Lists the segment key with versions and keeps the one that is not latest, which is the
        // "old segment" put.
        VersionInformation oldVersion = store.listObject(
                TierObjectStoreUtils.keyPath(PREFIX, md, ObjectType.SEGMENT), true).values().iterator().next().stream()
                .filter(v -> !((S3VersionInformation) v).isLatest()).findFirst().get();

        // A whole object, the latest or a given version.
        assertEquals("new segment", read(store.getObjectStoreFragment(md, FragmentType.SEGMENT)));
        assertEquals("new segment", read(store.getObjectStoreFragmentAsync(md, FragmentType.SEGMENT).get()));
        // Null start and end with an explicit version read that whole version instead of the
        // latest.
        assertEquals("old segment", read(store.getObject(md, ObjectType.SEGMENT, null, null, oldVersion)));
        assertEquals("old segment", read(store.getObjectAsync(md, ObjectType.SEGMENT, null, null, oldVersion).get()));

        // A byte range: the fragments of a combined object.
        Map<FragmentType, Long> sizes = new LinkedHashMap<>();
        // Sizes 7, 5 and 4 split the 16-byte body "SEGMENTINDEXTIME" into SEGMENT at bytes 0 to 6,
        // INDEX at 7 to 11 and TIME at 12 to 15. The LinkedHashMap keeps the insertion order that
        // matches this byte order.
        sizes.put(FragmentType.SEGMENT, 7L);
        sizes.put(FragmentType.OFFSET_INDEX, 5L);
        sizes.put(FragmentType.TIMESTAMP_INDEX, 4L);
        ObjectMetadata combined = metadata(false, Optional.of(new SegmentAndMetadataLayout(sizes)));
        store.putBuffer(combined, buf("SEGMENTINDEXTIME"), ObjectType.SEGMENT_WITH_METADATA);
        assertEquals("SEGMENT", read(store.getObjectStoreFragment(combined, FragmentType.SEGMENT)));
        assertEquals("INDEX", read(store.getObjectStoreFragmentAsync(combined, FragmentType.OFFSET_INDEX).get()));

        // Snapshots: the bytes, the refused fragment types, and a missing object as fatal.
        assertEquals(buf("TIME"), store.getSnapshot(combined, FragmentType.TIMESTAMP_INDEX, 4));
        // The length passed, 5, equals the offset-index fragment size, so the whole fragment comes
        // back.
        assertEquals(buf("INDEX"), store.getSnapshotAsync(combined, FragmentType.OFFSET_INDEX, 5).get());
        // A segment is not accepted as a snapshot. The async path reports the same
        // IllegalArgumentException as the cause of the ExecutionException.
        assertThrows(IllegalArgumentException.class, () -> store.getSnapshot(md, FragmentType.SEGMENT, 1));
        assertInstanceOf(IllegalArgumentException.class, assertThrows(ExecutionException.class,
                () -> store.getSnapshotAsync(md, FragmentType.SEGMENT, 1).get()).getCause());
        // md has no offset index object, so reading its snapshot fails. Unlike the synchronous
        // fragment read below, the snapshot path reports this as fatal.
        assertThrows(TierObjectStoreFatalException.class, () -> store.getSnapshot(md, FragmentType.OFFSET_INDEX, 1));
        assertInstanceOf(TierObjectStoreFatalException.class, assertThrows(ExecutionException.class,
                () -> store.getSnapshotAsync(md, FragmentType.OFFSET_INDEX, 1).get()).getCause());
    }

    @Test
    public void testRangeShapesAndMissingObjects() throws Exception {
        S3TierObjectStore store = store();
        ObjectMetadata md = metadata(false, Optional.empty());
        store.putBuffer(md, buf("0123456789"), ObjectType.SEGMENT);

        // An open-ended range from a start, and from 0 the whole object.
        assertEquals("6789", read(store.getObject(md, ObjectType.SEGMENT, 6L, null, null)));
        // Start 0 with no end gives the full object, the same as passing no range.
        assertEquals("0123456789", read(store.getObject(md, ObjectType.SEGMENT, 0L, null, null)));
        assertEquals("6789", read(store.getObjectAsync(md, ObjectType.SEGMENT, 6L, null, null).get()));
        // An end without a start is refused before any request.
        assertThrows(IllegalStateException.class, () -> store.getObject(md, ObjectType.SEGMENT, null, 6L, null));
        assertInstanceOf(IllegalStateException.class, assertThrows(ExecutionException.class,
                () -> store.getObjectAsync(md, ObjectType.SEGMENT, null, 6L, null).get()).getCause());

        // A missing key: every v1 failure is retriable, a v2 service error is fatal.
        assertThrows(TierObjectStoreRetriableException.class,
                () -> store.getObjectStoreFragment(md, FragmentType.OFFSET_INDEX));
        // The same missing key read asynchronously goes through the v2 client, so the cause is
        // fatal rather than retriable.
        assertInstanceOf(TierObjectStoreFatalException.class, assertThrows(ExecutionException.class,
                () -> store.getObjectStoreFragmentAsync(md, FragmentType.OFFSET_INDEX).get()).getCause());
    }

    @Test
    public void testPutObjectAndBuffer() throws Exception {
        S3TierObjectStore store = store();
        ObjectMetadata md = metadata(false, Optional.empty());
        // The user metadata the store should attach, built from the same ObjectMetadata with both
        // optional arguments empty.
        Map<String, String> userMetadata = md.objectMetadata(Optional.empty(), Optional.empty());

        // putObject returns the key it wrote, which must be keyPath for that type under PREFIX.
        String key = store.putObject(md, file("offsets", "offsets"), ObjectType.OFFSET_INDEX);
        assertEquals(TierObjectStoreUtils.keyPath(PREFIX, md, ObjectType.OFFSET_INDEX), key);
        assertEquals("offsets", stored(key));
        // File uploads, sync and async, must add no entry beyond this metadata, unlike the async
        // buffer upload below.
        assertEquals(userMetadata, s3.getObjectMetadata(BUCKET, key).getUserMetadata());

        key = store.putObjectAsync(md, file("times", "times"), ObjectType.TIMESTAMP_INDEX).get();
        assertEquals(TierObjectStoreUtils.keyPath(PREFIX, md, ObjectType.TIMESTAMP_INDEX), key);
        assertEquals("times", stored(key));
        assertEquals(userMetadata, s3.getObjectMetadata(BUCKET, key).getUserMetadata());

        // Only a buffer's remaining bytes are stored, and its position stays.
        ByteBuffer buffer = buf("--aborted");
        // Position 2 skips the two dashes, so only the 7 bytes "aborted" remain to be stored.
        buffer.position(2);
        key = store.putBuffer(md, buffer, ObjectType.TRANSACTION_INDEX);
        assertEquals(TierObjectStoreUtils.keyPath(PREFIX, md, ObjectType.TRANSACTION_INDEX), key);
        assertEquals("aborted", stored(key));
        // The store reads the buffer without moving its position, so the same buffer can be
        // uploaded again below.
        assertEquals(2, buffer.position());

        // A buffer always carries its CRC32C; the v2 client sends it with the user metadata.
        key = store.putBufferAsync(md, buffer, ObjectType.EPOCH_STATE).get();
        assertEquals(TierObjectStoreUtils.keyPath(PREFIX, md, ObjectType.EPOCH_STATE), key);
        assertEquals("aborted", stored(key));
        Map<String, String> expected = new TreeMap<>(userMetadata);
        CRC32C crc = new CRC32C();
        crc.update("aborted".getBytes(StandardCharsets.UTF_8));
        // The expected value is the CRC32C of the stored bytes as a big-endian 4-byte array,
        // Base64-encoded. The int cast keeps the low 32 bits of getValue.
        expected.put("x-amz-checksum-crc32c",
                Base64.getEncoder().encodeToString(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array()));
        // Both sides become TreeMaps so the comparison ignores map type and order. As read back
        // here, the checksum shows up among the user metadata.
        assertEquals(expected, new TreeMap<>(s3.getObjectMetadata(BUCKET, key).getUserMetadata()));
    }

    @Test
    public void testAsyncFailuresAreClassifiedByTheirCause() throws Exception {
        ObjectMetadata md = metadata(false, Optional.empty());
        // S3 refuses a body that does not match its checksum: a checksum error.
        S3TierObjectStore refusing = storeAnswering(400, "Content-Type", "application/xml",
                "<Error><Code>BadDigest</Code><Message>digest</Message></Error>".getBytes(StandardCharsets.UTF_8));
        // The file upload and the buffer upload must both map the BadDigest error code to
        // E2EChecksumInvalidException, not to a generic failure.
        assertInstanceOf(E2EChecksumInvalidException.class, assertThrows(ExecutionException.class,
                () -> refusing.putObjectAsync(md, file("offsets", "offsets"), ObjectType.OFFSET_INDEX).get()).getCause());
        assertInstanceOf(E2EChecksumInvalidException.class, assertThrows(ExecutionException.class,
                () -> refusing.putBufferAsync(md, buf("epochs"), ObjectType.EPOCH_STATE).get()).getCause());
        // Stops this HttpServer and releases the store, so the next storeAnswering builds a new
        // store on a new port.
        closeStore();

        // A body that arrives with a wrong MD5 appended is a transient failure: retriable.
        S3TierObjectStore corrupting = storeAnswering(200, "x-amz-transfer-encoding", "append-md5",
                Arrays.copyOf("segment".getBytes(StandardCharsets.UTF_8), 7 + 16));
        // 7 + 16 appends a 16-byte trailer, the size of an MD5 digest, after the 7 bytes of
        // "segment". The header tells the client to expect that trailer.
        assertInstanceOf(TierObjectStoreRetriableException.class, assertThrows(ExecutionException.class,
                () -> corrupting.getObjectStoreFragmentAsync(md, FragmentType.SEGMENT).get()).getCause());
    }

    /**
     * Counts the bytes that pass through it, and never sleeps.
     */
    private static class CountingThrottler extends Throttler {
        /**
         * Atomic so that counts from reads on different threads add up correctly.
         */
        final AtomicLong bytes = new AtomicLong();

        CountingThrottler() {
            // The override below replaces throttling entirely, so these arguments only satisfy the
            // base constructor.
            super(Double.MAX_VALUE, 100L, "throttler", "bytes", Time.SYSTEM);
        }

        @Override
        public void maybeThrottle(double observed) {
            // Each call reports the bytes just read. The cast to long is exact for whole byte
            // counts.
            bytes.addAndGet((long) observed);
        }
    }

    /**
     * Six objects in all: three files; the producer state as given, a File or a ByteBuffer (hence
     * Object); and buffers for the transaction index and epoch state.
     */
    private TierSegmentUpload<Object> upload(ObjectMetadata md, Object producerState, Optional<Throttler> throttler)
            throws IOException {
        return new TierSegmentUpload<>(md, file("segment", "segment-data"), file("offset", "offset-index"),
                file("time", "time-index"), Optional.of(producerState), Optional.of(buf("txns")),
                Optional.of(buf("epochs")), throttler);
    }

    /**
     * Checks every object of an upload through the raw client, one key per type.
     */
    private void assertSegmentStored(ObjectMetadata md, String producerState) throws IOException {
        assertEquals("segment-data", stored(TierObjectStoreUtils.keyPath(PREFIX, md, ObjectType.SEGMENT)));
        assertEquals("offset-index", stored(TierObjectStoreUtils.keyPath(PREFIX, md, ObjectType.OFFSET_INDEX)));
        assertEquals("time-index", stored(TierObjectStoreUtils.keyPath(PREFIX, md, ObjectType.TIMESTAMP_INDEX)));
        assertEquals(producerState, stored(TierObjectStoreUtils.keyPath(PREFIX, md, ObjectType.PRODUCER_STATE)));
        assertEquals("txns", stored(TierObjectStoreUtils.keyPath(PREFIX, md, ObjectType.TRANSACTION_INDEX)));
        assertEquals("epochs", stored(TierObjectStoreUtils.keyPath(PREFIX, md, ObjectType.EPOCH_STATE)));
    }

    @Test
    public void testPutSegment() throws Exception {
        S3TierObjectStore store = store();
        // 12 + 12 + 10 + 8 = 42 bytes from the four files. The txns and epochs buffers are left
        // out because they are not files.
        long fileBytes = "segment-data".length() + "offset-index".length() + "time-index".length() + "producer".length();

        // With a throttler every file goes through ThrottledFileInputStream.
        ObjectMetadata md = metadata(true, Optional.empty());
        // A new throttler for each upload, so its count covers only that upload.
        CountingThrottler throttler = new CountingThrottler();
        store.putSegment(upload(md, file("producer", "producer"), Optional.of(throttler)));
        assertSegmentStored(md, "producer");
        assertEquals(fileBytes, throttler.bytes.get());

        // New metadata gives new keys, so the async upload cannot pass on the sync upload's
        // objects.
        md = metadata(true, Optional.empty());
        throttler = new CountingThrottler();
        store.putSegmentAsync(upload(md, file("producer", "producer"), Optional.of(throttler))).get();
        assertSegmentStored(md, "producer");
        assertEquals(fileBytes, throttler.bytes.get());

        // Without one, the producer state may also be a buffer.
        md = metadata(true, Optional.empty());
        // The producer state is a ByteBuffer here, and no throttler is given, so nothing counts
        // bytes.
        store.putSegment(upload(md, buf("snapshot"), Optional.empty()));
        assertSegmentStored(md, "snapshot");
        md = metadata(true, Optional.empty());
        store.putSegmentAsync(upload(md, buf("snapshot"), Optional.empty())).get();
        assertSegmentStored(md, "snapshot");
    }

    @Test
    public void testPutSegmentWithChecksumStore() throws Exception {
        // A checksum store tracking every protected object type. It is passed to the constructor
        // directly, outside the factory, so the store is closed in the finally block below.
        E2EChecksumStore checksumStore = new E2EChecksumStore(EnumSet.allOf(E2EChecksumProtectedObjectType.class));
        S3TierObjectStore store = new S3TierObjectStore((S3TierObjectStoreConfig)
                TierObjectStoreUtils.generateBackendConfig(TierObjectStore.Backend.S3, props(endpoint)),
                Optional.of(checksumStore));
        try {
            // Runs the same steps through the sync and the async upload, each with fresh metadata
            // and files.
            for (boolean async : new boolean[] {false, true}) {
                ObjectMetadata md = metadata(true, Optional.empty());
                TierSegmentUpload<Object> upload = upload(md, file("producer", "producer"), Optional.empty());
                // The segment's CRC comes from the store, the other files' from their content.
                String segmentCrc = E2EChecksumUtils.compute32BitBase64Crc32c(upload.segment()).get();
                // Registers the segment's real CRC and a placeholder for the offset index. Both
                // entries must be gone after the upload.
                checksumStore.putCrc(upload.segment(), segmentCrc);
                checksumStore.putCrc(upload.offsetIdx(), "unused");
                if (async)
                    store.putSegmentAsync(upload).get();
                else
                    store.putSegment(upload);
                assertSegmentStored(md, "producer");
                assertFalse(checksumStore.crc(upload.segment()).isPresent());
                assertFalse(checksumStore.crc(upload.offsetIdx()).isPresent());
                // Only the async upload's stored checksums are checked. The offset index must
                // carry its computed CRC, which shows the placeholder was not stored.
                if (async) {
                    assertEquals(segmentCrc, s3.getObjectMetadata(BUCKET, TierObjectStoreUtils.keyPath(PREFIX, md,
                            ObjectType.SEGMENT)).getUserMetadata().get("x-amz-checksum-crc32c"));
                    assertEquals(E2EChecksumUtils.compute32BitBase64Crc32c(upload.offsetIdx()).get(),
                            s3.getObjectMetadata(BUCKET, TierObjectStoreUtils.keyPath(PREFIX, md,
                                    ObjectType.OFFSET_INDEX)).getUserMetadata().get("x-amz-checksum-crc32c"));
                }
            }
        } finally {
            // The store was built here, not through the factory, so closeStore does not release
            // it.
            store.close();
        }
    }

    @Test
    public void testRestoreObjectByCopy() throws Exception {
        S3TierObjectStore store = store();
        ObjectMetadata md = metadata(false, Optional.empty());
        String key = store.putBuffer(md, buf("first"), ObjectType.SEGMENT);
        // The key has only one version so far, so entry 0 is the "first" put.
        VersionInformation first = store.listObject(key, true).get(key).get(0);
        store.putBuffer(md, buf("second"), ObjectType.SEGMENT);

        // Restoring copies that version back as a new latest version, so a plain read then returns
        // "first".
        store.restoreObjectByCopy(md, key, first);
        assertEquals("first", read(store.getObjectStoreFragment(md, FragmentType.SEGMENT)));
        // A third put makes "first" non-latest again before the async restore repeats the check.
        store.putBuffer(md, buf("third"), ObjectType.SEGMENT);
        store.restoreObjectByCopyAsync(md, key, first).get();
        assertEquals("first", read(store.getObjectStoreFragment(md, FragmentType.SEGMENT)));
    }

    @Test
    public void testDeleteSegment() throws Exception {
        S3TierObjectStore store = store();
        for (boolean async : new boolean[] {false, true}) {
            ObjectMetadata uploaded = metadata(true, Optional.empty());
            // Uploaded with every optional object present.
            store.putSegment(upload(uploaded, buf("snapshot"), Optional.empty()));
            // The optional objects are deleted only when the metadata says they exist.
            ObjectMetadata md = new ObjectMetadata(uploaded.topicIdPartition(), uploaded.objectId(), 1, 100L,
                    true, false, false, OpaqueData.ZEROED, Optional.empty());
            if (async)
                store.deleteSegmentAsync(md).get();
            else
                store.deleteSegment(md);
            // Every per-segment type must be gone except producer state and epoch state, which
            // this md's flags leave out of the delete.
            for (ObjectType type : TierObjectStore.getObjectTypesPerSegment()) {
                boolean kept = type == ObjectType.PRODUCER_STATE || type == ObjectType.EPOCH_STATE;
                assertEquals(kept, store.objectExists(md, type).exist, type.toString());
            }
            // A combined object is one key.
            ObjectMetadata combined = metadata(false, Optional.of(new SegmentAndMetadataLayout(Map.of(FragmentType.SEGMENT, 7L))));
            store.putBuffer(combined, buf("segment"), ObjectType.SEGMENT_WITH_METADATA);
            if (async)
                store.deleteSegmentAsync(combined).get();
            else
                store.deleteSegment(combined);
            // Deleting by combined metadata removes that one key.
            assertFalse(store.objectExists(combined, ObjectType.SEGMENT_WITH_METADATA).exist);
        }
    }

    @Test
    public void testDeleteVersionsInBatches() throws Exception {
        S3TierObjectStore store = store();
        // Its own prefix keeps these 1001 keys apart from other tests' objects.
        String prefix = PREFIX + "/batch/";
        for (int i = 0; i < 1001; i++)
            s3.putObject(BUCKET, prefix + i, "x");
        // A second version of key 0 brings the total to 1002 versions, more than the 1000 keys S3
        // returns per list page or accepts per delete request.
        s3.putObject(BUCKET, prefix + 0, "y");
        // More than a list page: both listings follow the pages.
        Map<String, List<VersionInformation>> listing = store.listObject(prefix, true);
        // Key 0's two versions share one map entry, so there are 1001 keys.
        assertEquals(1001, listing.size());
        assertEquals(1001, store.listObject(prefix, false).size());
        // Flattens the listing into one KeyAndVersion per version, 1002 in all.
        List<TierObjectStore.KeyAndVersion> keys = new ArrayList<>();
        listing.forEach((key, versions) -> versions.forEach(v ->
                keys.add(new TierObjectStore.KeyAndVersion(key, v.getVersionId()))));

        // Deletes 1001 of the 1002 versions, which takes two batches. One version is left, so one
        // key is still listed.
        store.deleteVersions(keys.subList(0, 1001));
        assertEquals(1, store.listObject(prefix, true).size());
        // The last version, deleted through the async path, empties the prefix.
        store.deleteVersionsAsync(keys.subList(1001, 1002)).get();
        assertTrue(store.listObject(prefix, true).isEmpty());

        // Fresh keys with one version each, so the single async call of 1001 must also split into
        // batches.
        for (int i = 0; i < 1001; i++)
            s3.putObject(BUCKET, prefix + i, "x");
        keys.clear();
        store.listObjectAsync(prefix, true).get().forEach((key, versions) -> versions.forEach(v ->
                keys.add(new TierObjectStore.KeyAndVersion(key, v.getVersionId()))));
        assertEquals(1001, keys.size());
        store.deleteVersionsAsync(keys).get();
        assertTrue(store.listObject(prefix, true).isEmpty());
    }

    @Test
    public void testObjectExists() throws Exception {
        S3TierObjectStore store = store();
        ObjectMetadata md = metadata(false, Optional.empty());
        store.putBuffer(md, buf("12345"), ObjectType.SEGMENT);
        TierObjectAttribute attribute = store.objectExists(md, ObjectType.SEGMENT);
        assertTrue(attribute.exist);
        // The size is the stored byte count of "12345".
        assertEquals(5L, attribute.size);
        assertFalse(store.objectExists(md, ObjectType.OFFSET_INDEX).exist);
        assertFalse(store.objectExistsAsync(md, ObjectType.OFFSET_INDEX).get().exist);
        // Releases this store before building one with a signer override.
        closeStore();

        // Without an async client (a signer override), objectExistsAsync and getObjectAsync block instead.
        Properties props = props(endpoint);
        props.put(KafkaConfig.TierS3SignerOverrideProp(), "AWSS3V4SignerType");
        S3TierObjectStore blocking = store(props);
        // The blocking path still returns a future, so callers use it in the same way.
        attribute = blocking.objectExistsAsync(md, ObjectType.SEGMENT).get();
        assertTrue(attribute.exist);
        assertEquals(5L, attribute.size);
        assertFalse(blocking.objectExistsAsync(md, ObjectType.OFFSET_INDEX).get().exist);
        assertEquals("12345", read(blocking.getObjectStoreFragmentAsync(md, FragmentType.SEGMENT).get()));
    }

    @Test
    public void testCheckBucketHealth() throws Exception {
        S3TierObjectStore store = store();
        assertEquals(BucketHealthResult.HEALTHY, store.checkBucketHealth());
        assertEquals(BucketHealthResult.HEALTHY, store.checkBucketHealthV2());
        closeStore();

        // Nothing listens there: the store is still built, as GetBucketLocation failing is tolerated with an
        // endpoint override, and the checks report UNCLASSIFIED.
        int port;
        // Binding port 0 and closing the socket right away yields a port that is free and has
        // nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties props = props("http://127.0.0.1:" + port);
        S3TierObjectStore unreachable = store(props);
        assertEquals(BucketHealthResult.UNCLASSIFIED, unreachable.checkBucketHealth());
        assertEquals(BucketHealthResult.UNCLASSIFIED, unreachable.checkBucketHealthV2());
    }

    @Test
    public void testClientConstruction() throws Exception {
        Properties props = props(endpoint);
        // A region the client cannot resolve, so building the store fails.
        props.put(KafkaConfig.TierS3RegionProp(), "moon-1");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> store(props));
        // The message names the property and quotes the rejected value.
        assertTrue(e.getMessage().contains(KafkaConfig.TierS3RegionProp() + " 'moon-1'"), e.getMessage());

        // A custom trust store builds a store whose blocking client works, without an async client.
        KeyStore trustStore = KeyStore.getInstance("JKS");
        // load(null, null) creates an empty key store. An empty trust store is enough because the
        // endpoint is plain http.
        trustStore.load(null, null);
        File trustStoreFile = dir.resolve("truststore.jks").toFile();
        try (FileOutputStream out = new FileOutputStream(trustStoreFile)) {
            // The password given here must match TierS3SslTrustStorePasswordProp below.
            trustStore.store(out, "secret".toCharArray());
        }
        // Restores a valid region on the same Properties left from the failed build.
        props.put(KafkaConfig.TierS3RegionProp(), "us-west-2");
        props.put(KafkaConfig.TierS3SslTrustStoreLocationProp(), trustStoreFile.getPath());
        props.put(KafkaConfig.TierS3SslTrustStoreTypeProp(), "JKS");
        props.put(KafkaConfig.TierS3SslTrustStorePasswordProp(), "secret");
        S3TierObjectStore store = store(props);
        // The blocking client works against LocalS3.
        assertTrue(store.listObject(PREFIX + "/none/", false).isEmpty());
        // With no async client, listObjectAsync throws the fatal error directly, not through its
        // future. The lambda calls it without get().
        assertThrows(TierObjectStoreFatalException.class, () -> store.listObjectAsync(PREFIX, false));
    }
}
