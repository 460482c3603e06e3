package kafka.tier.store;

import com.amazonaws.services.s3.model.S3ObjectInputStream;

import io.confluent.kafka.storage.checksum.E2EChecksumUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kafka.tier.TopicIdPartition;
import kafka.tier.store.objects.FragmentLocation;
import kafka.tier.store.objects.FragmentType;
import kafka.tier.store.objects.ObjectType;
import kafka.tier.store.objects.metadata.DurabilityAuditsOffsetMapMetadata;
import kafka.tier.store.objects.metadata.HealthMetadata;
import kafka.tier.store.objects.metadata.ObjectMetadata;
import kafka.tier.store.objects.metadata.ObjectStoreMetadata;
import kafka.tier.store.objects.metadata.SegmentAndMetadataLayout;

import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules that the object store's jobs rest on: key names, checksums and closing fetched streams.
 */
public class TierObjectStoreRulesTest {
    private static final TopicIdPartition PARTITION = new TopicIdPartition("topic", UUID.randomUUID(), 0);

    private static ObjectMetadata metadata(Optional<SegmentAndMetadataLayout> layout) {
        return new ObjectMetadata(PARTITION, UUID.randomUUID(), 0, 0L, true, true, true, OpaqueData.ZEROED, layout);
    }

    private static FragmentLocation location(ObjectStoreMetadata metadata, String prefix, FragmentType type) {
        return metadata.toFragmentLocation(prefix, type).get();
    }

    @Test
    public void testFragmentLocationsNameTheKeysOfKeyPath() {
        for (String prefix : Arrays.asList("", "tier", "tier/")) {
            ObjectMetadata separate = metadata(Optional.empty());
            Set<String> keys = new HashSet<>();
            for (ObjectType type : TierObjectStore.getObjectTypesPerSegment()) {
                FragmentLocation location = location(separate, prefix, FragmentType.valueOf(type.name()));
                assertEquals(TierObjectStoreUtils.keyPath(prefix, separate, type), location.objectPath());
                assertEquals(type, location.objectType());
                assertNull(location.byteOffsetStart());
                assertTrue(location.objectPath().startsWith(prefix.isEmpty() ? PARTITION.topicId().toString()
                        : "tier/" + PARTITION.topicId()), location.objectPath());
                keys.add(location.objectPath());
            }
            assertEquals(6, keys.size());
            assertFalse(separate.isCombinedObject(prefix));
            assertFalse(separate.toFragmentLocation(prefix, FragmentType.DA_OFFSET_MAP).isPresent());

            DurabilityAuditsOffsetMapMetadata offsetMap =
                    new DurabilityAuditsOffsetMapMetadata(PARTITION, separate.objectId());
            assertEquals(TierObjectStoreUtils.keyPath(prefix, offsetMap, ObjectType.DA_OFFSET_MAP),
                    location(offsetMap, prefix, FragmentType.DA_OFFSET_MAP).objectPath());
            assertFalse(keys.contains(location(offsetMap, prefix, FragmentType.DA_OFFSET_MAP).objectPath()));

            HealthMetadata health = new HealthMetadata(Optional.of("cluster"), Optional.of(1));
            assertEquals(TierObjectStoreUtils.keyPath(prefix, health, ObjectType.HEALTH_CHECK),
                    location(health, prefix, FragmentType.HEALTH_CHECK).objectPath());
            assertFalse(location(health, prefix, FragmentType.HEALTH_CHECK).objectPath().equals(
                    location(new HealthMetadata(Optional.of("cluster"), Optional.of(2)), prefix,
                            FragmentType.HEALTH_CHECK).objectPath()));
        }
    }

    @Test
    public void testCombinedObjectFragmentsAreByteRanges() {
        Map<FragmentType, Long> sizes = new LinkedHashMap<>();
        sizes.put(FragmentType.SEGMENT, 100L);
        sizes.put(FragmentType.OFFSET_INDEX, 10L);
        sizes.put(FragmentType.TIMESTAMP_INDEX, 20L);
        sizes.put(FragmentType.EPOCH_STATE, 5L);
        ObjectMetadata combined = metadata(Optional.of(new SegmentAndMetadataLayout(sizes)));
        String key = TierObjectStoreUtils.keyPath("tier", combined, ObjectType.SEGMENT_WITH_METADATA);
        assertTrue(combined.isCombinedObject("tier"));

        long[][] ranges = {{0, 100}, {100, 110}, {110, 130}, {130, 135}};
        FragmentType[] types = {FragmentType.SEGMENT, FragmentType.OFFSET_INDEX, FragmentType.TIMESTAMP_INDEX,
            FragmentType.EPOCH_STATE};
        for (int i = 0; i < types.length; i++) {
            FragmentLocation location = location(combined, "tier", types[i]);
            assertEquals(key, location.objectPath());
            assertEquals(ObjectType.SEGMENT_WITH_METADATA, location.objectType());
            assertEquals(ranges[i][0], location.byteOffsetStart());
            assertEquals(ranges[i][1], location.byteOffsetEndExclusive());
        }
        // A fragment that the combined object does not hold is named by its own key.
        FragmentLocation producerState = location(combined, "tier", FragmentType.PRODUCER_STATE);
        assertEquals(TierObjectStoreUtils.keyPath("tier", combined, ObjectType.PRODUCER_STATE), producerState.objectPath());
        assertNull(producerState.byteOffsetEndExclusive());
    }

    @Test
    public void testCrc32cIsBase64OfBigEndianBytes(@TempDir Path dir) throws Exception {
        // CRC32C("123456789") is 0xE3069283.
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer buffer = ByteBuffer.allocate(12).put("abc".getBytes(StandardCharsets.US_ASCII)).put(check);
        buffer.position(3);
        assertEquals("4waSgw==", E2EChecksumUtils.compute32BitBase64Crc32c(buffer));
        assertEquals(3, buffer.position());
        File file = Files.write(dir.resolve("check"), check).toFile();
        assertEquals(Optional.of("4waSgw=="), E2EChecksumUtils.compute32BitBase64Crc32c(file));
        assertEquals(Optional.empty(), E2EChecksumUtils.compute32BitBase64Crc32c(dir.resolve("missing").toFile()));
    }

    @Test
    public void testClosingAbortsOnlyWhenMoreThanTheThresholdIsUnread() throws Exception {
        HttpGet request = new HttpGet("http://127.0.0.1/");
        S3AutoAbortingInputStream stream = new S3AutoAbortingInputStream(
                new S3ObjectInputStream(new ByteArrayInputStream(new byte[10]), request), 4, 10);
        assertEquals(5, stream.read(new byte[5]));
        stream.close();
        assertTrue(request.isAborted());

        request = new HttpGet("http://127.0.0.1/");
        ByteArrayInputStream body = new ByteArrayInputStream(new byte[10]);
        stream = new S3AutoAbortingInputStream(new S3ObjectInputStream(body, request), 5, 10);
        assertEquals(5, stream.read(new byte[5]));
        stream.close();
        assertFalse(request.isAborted());
        assertEquals(0, body.available());
    }
}
