/*
 * Loads a partition's tier state from its tier state file and offers static helpers that read and
 * write that file. The constructor reads only the header, so the three accessors stay fixed for
 * the object's life. Entries are read lazily through iterator, which returns a
 * FileTierPartitionIterator placed after the header. write rebuilds a whole file from a header and
 * entries in the layout that readHeader and iterator expect, including the little-endian length
 * prefix.
 */
package kafka.tier.state;

import io.confluent.kafka.storage.checksum.Algorithm;
import io.confluent.kafka.storage.checksum.CheckedFileIO;
import io.confluent.kafka.storage.tier.serdes.TierPartitionStateHeader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;

import kafka.tier.TopicIdPartition;
import kafka.tier.domain.TierObjectMetadata;

import org.apache.kafka.common.TopicPartition;

/**
 * The tier state of a partition, kept in a tier state file in the partition's log directory.
 *
 * The content of the file: the header (a 2-byte little-endian length, then the FlatBuffers
 * TierPartitionStateHeader), then the segment entries (see TierObjectMetadata) in base offset order.
 */
public class FileTierPartitionState implements TierPartitionState {
    /**
     * The base file name; path appends the checksum algorithm's suffix, so each format has its own
     * file in the same directory.
     */
    public static final String FILE_NAME = "partition";

    private final Optional<TopicIdPartition> topicIdPartition;
    private final OffsetAndEpoch lastLocalMaterializedSrcOffsetAndEpoch;
    private final TierPartitionStatus status;

    /**
     * Loads the tier state from the directory's tier state file, first moving it into the format of the given
     * algorithm if it is in the other one. Without a file the partition has no tier state yet.
     */
    public FileTierPartitionState(File dir, TopicPartition topicPartition, Algorithm algorithm) throws IOException {
        Path path = path(dir, algorithm);
        // Migration runs before the existence check, so Files.exists and the read below see the
        // file in the requested format.
        ChecksumUtils.maybeMigrateChecksumFormat(algorithm, CheckedFileIO.DEFAULT_SUPER_BLOCK_LENGTH, path);
        Optional<Header> header = Optional.empty();
        if (Files.exists(path)) {
            // The file is opened for reading only and closed as soon as the header has been read.
            try (CheckedFileIO file = CheckedFileIO.open(path, true, new OpenOption[]{StandardOpenOption.READ})) {
                header = readHeader(file);
            }
        }
        // With no file, or an empty one, the header is empty: the topic id stays unknown, the
        // materialized offset is OffsetAndEpoch.EMPTY and the status is INIT.
        this.topicIdPartition = header.map(h -> new TopicIdPartition(topicPartition.topic(), h.topicId(),
                topicPartition.partition()));
        this.lastLocalMaterializedSrcOffsetAndEpoch = header.map(Header::localMaterializedOffsetAndEpoch)
                .orElse(OffsetAndEpoch.EMPTY);
        this.status = header.map(Header::status).orElse(TierPartitionStatus.INIT);
    }

    /**
     * @return the path of the tier state file in the given directory and format
     */
    public static Path path(File dir, Algorithm algorithm) {
        return dir.toPath().resolve(FILE_NAME + algorithm.suffix);
    }

    @Override
    public Optional<TopicIdPartition> topicIdPartition() {
        return topicIdPartition;
    }

    @Override
    public OffsetAndEpoch lastLocalMaterializedSrcOffsetAndEpoch() {
        return lastLocalMaterializedSrcOffsetAndEpoch;
    }

    @Override
    public TierPartitionStatus status() {
        return status;
    }

    /**
     * @return the header of the file, empty for an empty file
     * @throws IOException if the file ends inside the header
     */
    public static Optional<Header> readHeader(CheckedFileIO file) throws IOException {
        // An empty file has no header, which callers treat as no tier state.
        if (file.size() == 0)
            return Optional.empty();
        ByteBuffer header = ByteBuffer.allocate(readHeaderSize(file));
        file.readFully(header, 2);
        // flip exposes the payload from position 0, so FlatBuffers finds the root table at the
        // buffer start; the payload itself was read from byte 2, after its length.
        return Optional.of(new Header(TierPartitionStateHeader.getRootAsTierPartitionStateHeader(header.flip())));
    }

    /**
     * The file's first two bytes, little-endian, give the length of the header payload.
     */
    private static short readHeaderSize(CheckedFileIO file) throws IOException {
        ByteBuffer size = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        file.readFully(size, 0);
        return size.getShort(0);
    }

    /**
     * @return the segment entries of the file, empty when it has none
     */
    public static Optional<FileTierPartitionIterator> iterator(TopicPartition topicPartition, CheckedFileIO file)
            throws IOException {
        Optional<Header> header = readHeader(file);
        if (!header.isPresent())
            return Optional.empty();
        // Entries start right after the length prefix and the header payload; with a 40-byte
        // header they start at byte 42.
        long position = 2 + readHeaderSize(file);
        // A file holding only a header has no entries and is reported as empty, not as an iterator
        // with nothing to return.
        if (position >= file.size())
            return Optional.empty();
        // The topic name and partition come from the caller; the topic id comes from the header.
        TopicIdPartition topicIdPartition = new TopicIdPartition(topicPartition.topic(), header.get().topicId(),
                topicPartition.partition());
        return Optional.of(new FileTierPartitionIterator(topicIdPartition, file, position));
    }

    /**
     * Writes a tier state file, in the format its path tells, holding the header and the entries (in base
     * offset order) and nothing else.
     */
    public static void write(Path path, Header header, List<TierObjectMetadata> entries) throws IOException {
        // TRUNCATE_EXISTING drops any earlier, longer content, so no stale entries follow the new
        // ones.
        try (CheckedFileIO file = CheckedFileIO.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.READ, StandardOpenOption.TRUNCATE_EXISTING)) {
            ByteBuffer payload = header.payloadBuffer();
            // putShort at index 0 leaves the buffer position at 0, so both length bytes are
            // written. Each write's return value is added to the position to place the next part.
            long position = file.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort(0, (short) payload.remaining()), 0);
            position += file.write(payload, position);
            for (TierObjectMetadata entry : entries)
                position += file.write(entry.serialize(), position);
        }
    }
}
