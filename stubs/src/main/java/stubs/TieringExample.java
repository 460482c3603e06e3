// Example (a stand-in for the broker's tiering): writes a partition's tier state file and uploads its objects.
package stubs;

import io.confluent.kafka.storage.checksum.Algorithm;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import kafka.server.KafkaConfig;
import kafka.tier.TopicIdPartition;
import kafka.tier.domain.TierObjectMetadata;
import kafka.tier.state.FileTierPartitionState;
import kafka.tier.state.Header;
import kafka.tier.state.OffsetAndEpoch;
import kafka.tier.state.TierPartitionStatus;
import kafka.tier.store.OpaqueData;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.store.objects.FragmentLocation;
import kafka.tier.store.objects.FragmentType;
import kafka.tier.store.objects.ObjectType;
import kafka.tier.store.objects.TierSegmentUpload;
import kafka.tier.store.objects.metadata.ObjectMetadata;
import kafka.tier.store.objects.metadata.ObjectStoreMetadata;
import kafka.tier.store.objects.metadata.TierPartitionStateSnapshotMetadata;
import kafka.tier.tools.TierObjectStoreFactory;
import kafka.utils.CoreUtils;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;

/**
 * An example for the README, not part of the product: it stands in for the broker's tiering, which writes
 * the tier state file and uploads the segments. It writes DIR/TOPIC-PARTITION/partition.tierstate with a
 * header and COUNT segments of 100 offsets each (base offsets 0, 100, ...), uploads each segment through
 * the object store that TIER_CONFIG names (segment, offset index, timestamp index, producer state and
 * epoch state; no transaction index), and uploads the state file once more as a tier partition state
 * snapshot under TierPartitionStateSnapshotMetadata.pathPrefix. It prints the topic id in base64.
 *
 * Usage: TieringExample TIER_CONFIG DIR TOPIC PARTITION COUNT
 */
public class TieringExample {
    public static void main(String[] args) throws IOException {
        Properties props = Utils.loadProps(args[0]);
        File dir = new File(args[1], args[2] + "-" + args[3]);
        TopicIdPartition partition = new TopicIdPartition(args[2], UUID.randomUUID(), Integer.parseInt(args[3]));
        int count = Integer.parseInt(args[4]);
        TierObjectStore.Backend backend = TierObjectStore.Backend.valueOf(props.getProperty(KafkaConfig.TierBackendProp()));
        TierObjectStore store = TierObjectStoreFactory.getObjectStoreInstance(Time.SYSTEM, backend,
                TierObjectStoreUtils.generateBackendConfig(backend, props));
        try {
            Files.createDirectories(dir.toPath());
            Path work = Files.createTempDirectory("tiering");
            List<TierObjectMetadata> entries = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                long baseOffset = 100L * i;
                TierObjectMetadata entry = new TierObjectMetadata(partition, UUID.randomUUID(), 0, baseOffset,
                        false, true, true, Optional.empty());
                ObjectMetadata metadata = new ObjectMetadata(partition, entry.objectId(), 0, baseOffset, false, true,
                        true, OpaqueData.ZEROED, Optional.empty());
                // The files hold short UTF-8 text in place of the record batches and binary index
                // entries that a Kafka log segment and its indexes contain.
                store.putSegment(new TierSegmentUpload<>(metadata,
                        write(work, "segment", "records " + baseOffset + " to " + (baseOffset + 99)),
                        write(work, "offset-index", "offset " + baseOffset + " at position 0"),
                        write(work, "timestamp-index", "timestamp " + System.currentTimeMillis() + " at " + baseOffset),
                        Optional.of(write(work, "producer-state", "no producers")),
                        Optional.empty(), Optional.of(ByteBuffer.wrap("epoch 0 from 0".getBytes(StandardCharsets.UTF_8))),
                        Optional.empty()));
                entries.add(entry);
            }
            long endOffset = 100L * count - 1;
            Path stateFile = FileTierPartitionState.path(dir, Algorithm.NO_CHECKSUM);
            FileTierPartitionState.write(stateFile, new Header(partition.topicId(), 0, endOffset,
                    new OffsetAndEpoch(endOffset, Optional.of(0)), TierPartitionStatus.ONLINE), entries);
            // No object type names a snapshot: its key is this metadata's own, the type only shows in messages.
            ObjectStoreMetadata snapshot = new ObjectStoreMetadata() {
                @Override
                public String toPath(String prefix, ObjectType objectType) {
                    return TierPartitionStateSnapshotMetadata.pathPrefix(prefix, partition) + endOffset
                            + Algorithm.NO_CHECKSUM.suffix;
                }

                @Override
                public Optional<FragmentLocation> toFragmentLocation(String prefix, FragmentType fragmentType) {
                    return Optional.empty();
                }
            };
            String key = store.putBuffer(snapshot, ByteBuffer.wrap(Files.readAllBytes(stateFile)), ObjectType.SEGMENT);
            Utils.delete(work.toFile());
            System.out.println("Wrote " + stateFile + " with " + count + " segments, snapshot " + key);
            System.out.println("Topic id (base64): " + CoreUtils.uuidToBase64(partition.topicId()));
        } finally {
            TierObjectStoreFactory.closeBackendInstance(backend);
        }
    }

    private static File write(Path dir, String name, String content) throws IOException {
        return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8)).toFile();
    }
}
