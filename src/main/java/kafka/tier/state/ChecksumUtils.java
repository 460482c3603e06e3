/*
 * Helpers for tier partition state files kept in one of two checksum formats, Adler or no
 * checksum. maybeMigrateChecksumFormat reconciles the two formats on disk and relies on
 * compareTierStateFiles, compareTierStateHeaders and compareOffsetAndEpoch to decide which copy is
 * newer. furthestTierStateHeader uses the same ordering to pick the most advanced replica.
 * inferAlgorithm detects the format of in-memory content by round-tripping it through temp files.
 * readRemoteHeader parses a header from a stream, skipping the Adler super block first; the logger
 * is the only shared state.
 */
package kafka.tier.state;

import io.confluent.kafka.availability.FilesWrapper;
import io.confluent.kafka.storage.checksum.Algorithm;
import io.confluent.kafka.storage.checksum.CheckedFileIO;
import io.confluent.kafka.storage.tier.serdes.TierPartitionStateHeader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import kafka.log.MergedLog;

import org.apache.kafka.common.errors.KafkaStorageException;
import org.apache.kafka.common.errors.MultiChecksumTypeException;
import org.apache.kafka.common.errors.OtherChecksumTypeException;
import org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChecksumUtils {
    private static final Logger log = LoggerFactory.getLogger(ChecksumUtils.class);

    /**
     * Migrates a tier state file into the format of the given checksum algorithm.
     *
     * If only the file in the desired format exists, nothing is done. If only the file in the other
     * format exists, it is migrated to the desired format. If both files are present, the one with the
     * older tier epoch / offset is deleted, and the remaining one is migrated to the desired format if needed.
     *
     * @param checksumAlgorithm Checksum algorithm required for the tier state file in the directory
     * @param checksumSuperBlockLength superBlock length for checksum type Adler
     * @param path Path provided for tier state file in the desired format
     */
    public static void maybeMigrateChecksumFormat(Algorithm checksumAlgorithm, short checksumSuperBlockLength, Path path) throws IOException {
        try {
            // verifyOnlyValidFileExists reports the other cases through the exceptions caught
            // below, so a normal return means the file is already in the desired format.
            CheckedFileIO.verifyOnlyValidFileExists(checksumAlgorithm, path);
            log.debug("No migration performed for path: " + path + " as file already in " + checksumAlgorithm.suffix + " format");
        } catch (OtherChecksumTypeException e) {
            log.info("Other format file found for path: " + path + " " + e.getMessage());
            // Only the counterpart-format file exists, so its content is rewritten at path in the
            // requested format using the given super block length.
            CheckedFileIO.migrateFile(previousFormatPath(path), path, checksumSuperBlockLength);
        } catch (MultiChecksumTypeException e) {
            log.warn("Multiple format files found for path: " + path + " " + e.getMessage());
            Path oldPath = previousFormatPath(path);
            // A true result means the file at path holds the newer header, so the counterpart is
            // dropped; otherwise path is deleted first, and the older-format file is then migrated
            // into the freed path.
            if (compareTierStateFiles(oldPath, path)) {
                log.warn("Deleting " + oldPath + " format file as it has an older tier epoch / offset than " + path);
                FilesWrapper.delete(oldPath);
            } else {
                log.warn("Deleting " + path + " format file as it has an older tier epoch / offset than " + oldPath);
                FilesWrapper.delete(path);
                CheckedFileIO.migrateFile(oldPath, path, checksumSuperBlockLength);
            }
        } catch (FileNotFoundException e) {
            // A missing file is not an error here; it is logged and the method returns with
            // nothing migrated.
            log.debug("File not found during migration for path: " + path + " " + e.getMessage());
        }
    }

    /**
     * Returns the previous format path for a path passed in. If it's adler format,
     * it will return the no checksum path. If it's nochecksum format, it will return
     * the adler checksum path.
     */
    public static Path previousFormatPath(Path path) {
        Path prvPath;
        // The mapping is a toggle: an Adler path maps to its no-checksum form, and any other path,
        // including a no-checksum one, maps to its Adler form.
        if (CheckedFileIO.isValidPath(Algorithm.ADLER, path))
            prvPath = CheckedFileIO.validPath(Algorithm.NO_CHECKSUM, path);
        else
            prvPath = CheckedFileIO.validPath(Algorithm.ADLER, path);
        return prvPath;
    }

    /**
     * Deletes the counterpart-format file of path, and does nothing when that file is absent.
     */
    public static void maybeRemovePreviousFormatPath(Path path) throws IOException {
        Path prvPath = previousFormatPath(path);
        FilesWrapper.deleteIfExists(prvPath);
    }

    static boolean compareTierStateFiles(Path oldPath, Path newPath) throws IOException {
        // Both files are opened read-only inside try-with-resources, so both are closed even when
        // reading a header throws.
        try (CheckedFileIO oldChannel = CheckedFileIO.open(oldPath, true, new OpenOption[]{StandardOpenOption.READ});
             CheckedFileIO newChannel = CheckedFileIO.open(newPath, true, new OpenOption[]{StandardOpenOption.READ})) {
            Optional<Header> oldHeaderOpt = FileTierPartitionState.readHeader(oldChannel);
            Optional<Header> newHeaderOpt = FileTierPartitionState.readHeader(newChannel);
            return compareTierStateHeaders(oldHeaderOpt, newHeaderOpt);
        }
    }

    /**
     * @return true if new tier state files header is more recent than old tier state files header
     */
    public static boolean compareTierStateHeaders(Optional<Header> oldHeaderOpt, Optional<Header> newHeaderOpt) {
        // A present header beats an absent one; when both are absent no order exists and a
        // KafkaStorageException is thrown.
        if (!oldHeaderOpt.isPresent() || !newHeaderOpt.isPresent()) {
            if (newHeaderOpt.isPresent())
                return true;
            else if (oldHeaderOpt.isPresent())
                return false;
            else
                throw new KafkaStorageException("Failed to compare tier files as both files do not have a valid header present");
        }
        Header oldHeader = oldHeaderOpt.get();
        Header newHeader = newHeaderOpt.get();
        // Tier epoch decides first: old epoch 3 with end offset 500 loses to new epoch 4 with end
        // offset 100, giving true.
        if (oldHeader.tierEpoch() != newHeader.tierEpoch()) {
            return newHeader.tierEpoch() > oldHeader.tierEpoch();
        } else if (oldHeader.endOffset() == newHeader.endOffset()) {
            return compareOffsetAndEpoch(oldHeader.localMaterializedOffsetAndEpoch(),
                    newHeader.localMaterializedOffsetAndEpoch(), oldHeader.topicId());
        }
        return newHeader.endOffset() > oldHeader.endOffset();
    }

    /**
     * Scans in list order and replaces the current best only when an entry's header compares as
     * newer. On full ties the earlier entry stays, and an empty list yields empty.
     */
    public static Optional<PathAndHeader> furthestTierStateHeader(List<PathAndHeader> metadataPerReplica) {
        Optional<PathAndHeader> furthestMaterializedPathAndHeaderSoFar = Optional.empty();
        for (PathAndHeader entry : metadataPerReplica) {
            if (!furthestMaterializedPathAndHeaderSoFar.isPresent() ||
                    compareTierStateHeaders(furthestMaterializedPathAndHeaderSoFar.get().header(), entry.header()))
                furthestMaterializedPathAndHeaderSoFar = Optional.of(entry);
        }
        return furthestMaterializedPathAndHeaderSoFar;
    }

    /**
     * Writes the content to a temp file named with the algorithm's suffix, then checks whether it
     * opens, validates and yields a header in that format.
     */
    private static boolean verifyAlgorithm(ByteBuffer state, Algorithm algo) throws IOException {
        Path tmpPath = FilesWrapper.createTempFile("tmp", algo.suffix);
        FileChannel channel = FileChannel.open(tmpPath, StandardOpenOption.READ, StandardOpenOption.WRITE);
        // Consumes the buffer from its position to its limit, which is why inferAlgorithm passes a
        // duplicate.
        Utils.writeFully(channel, state);
        channel.close();
        try {
            try (CheckedFileIO cfIO = CheckedFileIO.open(tmpPath, new OpenOption[]{StandardOpenOption.READ})) {
                // Any exception from validation or header parsing means the content does not match
                // this format, so it becomes false rather than being propagated.
                cfIO.validate();
                FileTierPartitionState.readHeader(cfIO);
                return true;
            }
        } catch (Exception e) {
            log.info("Target input FTPS failed to verify checksum algorithm: " + algo + ". This maybe expected during materialization of version=0 TierPartitionForceRestore events ", e);
            return false;
        } finally {
            // The temp file is removed whether verification succeeds or fails.
            FilesWrapper.delete(tmpPath);
        }
    }

    /**
     * Infers the checksum algorithm of serialized tier state content by trying to validate it
     * as an Adler file first, then as a no checksum file.
     */
    static Algorithm inferAlgorithm(ByteBuffer state) throws IOException {
        // Each attempt gets its own duplicate, so both start at the same position and the caller's
        // buffer position is left untouched. Adler is tried before no checksum, and content that
        // fails both throws.
        if (verifyAlgorithm(state.duplicate(), Algorithm.ADLER)) {
            return Algorithm.ADLER;
        } else if (verifyAlgorithm(state.duplicate(), Algorithm.NO_CHECKSUM)) {
            return Algorithm.NO_CHECKSUM;
        } else {
            throw new KafkaStorageException("Failed to infer checksum algorithm for FTPS file");
        }
    }

    /**
     * Return checksum algorithm based on the file path.
     */
    public static Algorithm tierStateFileAlgorithm(Path path) {
        // The path must name a tier state file and carry a valid Adler or no-checksum form;
        // anything else throws IllegalArgumentException.
        if (MergedLog.isTierStateFile(path.toFile())) {
            if (CheckedFileIO.isValidPath(Algorithm.ADLER, path))
                return Algorithm.ADLER;
            if (CheckedFileIO.isValidPath(Algorithm.NO_CHECKSUM, path))
                return Algorithm.NO_CHECKSUM;
        }
        throw new IllegalArgumentException("Incorrect file format for tier state file, provided file path: " + path);
    }

    public static Optional<Header> readRemoteHeader(Algorithm checksumAlgorithm, InputStream stream) throws IOException {
        // Adler content begins with a super block that must be skipped before the header size
        // prefix is reached.
        if (checksumAlgorithm == Algorithm.ADLER) {
            readRemoteSuperBlock(stream);
        }

        // Read header
        Optional<Short> headerSizeOpt = readRemoteHeaderSize(stream);
        // A stream too short to hold the two-byte size prefix yields empty instead of an error.
        if (!headerSizeOpt.isPresent()) {
            return Optional.empty();
        }
        short headerSize = headerSizeOpt.get();

        ByteBuffer headerBuf = ByteBuffer.allocate(headerSize);
        Utils.readFully(stream, headerBuf);
        headerBuf.flip();

        // readFully stops at end of stream, so a limit below headerSize means the header was cut
        // short and is treated as absent.
        if (headerBuf.limit() != headerSize) {
            return Optional.empty();
        }

        return Optional.of(new Header(TierPartitionStateHeader.getRootAsTierPartitionStateHeader(headerBuf)));
    }

    private static Optional<Short> readRemoteHeaderSize(InputStream stream) throws IOException {
        // The size prefix is two bytes read little-endian; for example, the bytes 0x20 0x00 give a
        // header size of 32.
        ByteBuffer headerPrefixBuf = ByteBuffer.allocate(2)
                .order(ByteOrder.LITTLE_ENDIAN);
        Utils.readFully(stream, headerPrefixBuf);
        headerPrefixBuf.flip();

        if (headerPrefixBuf.limit() == 2) {
            return Optional.of(headerPrefixBuf.getShort());
        } else {
            return Optional.empty();
        }
    }

    /**
     * Skips the super block. Its first short is the block's total length including the four bytes
     * read here, so a length of 16 leads to 12 more bytes being read and discarded.
     */
    private static void readRemoteSuperBlock(InputStream stream) throws IOException {
        // Read super block length.
        ByteBuffer superBlockParams = ByteBuffer.allocate(4)
                .order(CheckedFileIO.BYTE_ORDER);
        Utils.readFully(stream, superBlockParams);
        // Any space left after readFully means the stream ended before four bytes, which is
        // reported as an IOException.
        if (superBlockParams.hasRemaining())
            throw new IOException("Unable to read Header params length buffer as it has more data remaining");
        superBlockParams.flip();
        short superBlockLength = superBlockParams.getShort();
        ByteBuffer superBlockBufRemaining = ByteBuffer.allocate(superBlockLength - 4)
                .order(CheckedFileIO.BYTE_ORDER);
        Utils.readFully(stream,  superBlockBufRemaining);
        superBlockBufRemaining.flip();
    }

    /**
     * @return true if newly passed in offset and epoch is recent, than the latest one in previous file.
     */
    static boolean compareOffsetAndEpoch(OffsetAndEpoch oldOffsetAndEpoch, OffsetAndEpoch newOffsetAndEpoch, UUID topicId) {
        // Presence follows the same rule as headers: a present epoch wins, and two absent epochs
        // throw.
        if (!(oldOffsetAndEpoch.epoch().isPresent() && newOffsetAndEpoch.epoch().isPresent())) {
            if (newOffsetAndEpoch.epoch().isPresent())
                return true;
            else if (oldOffsetAndEpoch.epoch().isPresent())
                return false;
            else {
                throw new KafkaStorageException("Failed to compare OffsetAndEpoch objects as both objects do not have a valid epoch present");
            }
        }

        int oldOffsetAndEpochLeaderEpoch = oldOffsetAndEpoch.epoch().get();
        int newOffsetAndEpochLeaderEpoch = newOffsetAndEpoch.epoch().get();

        // With equal epochs only the offset matters: old (epoch 5, offset 100) and new (epoch 5,
        // offset 120) give true, while equal offsets give false.
        if (oldOffsetAndEpochLeaderEpoch == newOffsetAndEpochLeaderEpoch) {
            // Same epoch, simply compare the offset.
            return newOffsetAndEpoch.offset() > oldOffsetAndEpoch.offset();
        } else {
            // Containing different epochs, sanity-check the consistency of epoch->offset.
            if (oldOffsetAndEpochLeaderEpoch > newOffsetAndEpochLeaderEpoch
                    && oldOffsetAndEpoch.offset() <= newOffsetAndEpoch.offset()) {
                throw new KafkaStorageException(String.format("Discrepancy in FTPS materialized offset: %s when compared " +
                                "with %s for topic with ID: %s. New offsetAndEpoch has a smaller epoch, but a larger offset, which " +
                                "is unexpected.", newOffsetAndEpoch, oldOffsetAndEpoch,
                        topicId.toString()));
            } else if (oldOffsetAndEpochLeaderEpoch < newOffsetAndEpochLeaderEpoch
                    && oldOffsetAndEpoch.offset() >= newOffsetAndEpoch.offset()) {
                throw new KafkaStorageException(String.format("Discrepancy in FTPS materialized offset: %s when compared " +
                                "with %s for topic with ID: %s. New offsetAndEpoch has a larger epoch, but a smaller offset, which " +
                                "is unexpected.", newOffsetAndEpoch, oldOffsetAndEpoch,
                        topicId.toString()));
            }
            // When the pair is consistent, the higher epoch wins: old (epoch 5, offset 100) and
            // new (epoch 6, offset 150) give true.
            return newOffsetAndEpochLeaderEpoch > oldOffsetAndEpochLeaderEpoch;
        }
    }
}
