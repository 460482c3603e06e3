/*
 * Exercises ChecksumUtils and FileTierPartitionState on tier state files written in the two
 * formats, ADLER and NO_CHECKSUM, which sit side by side in one temporary directory. Each test
 * writes files through write and then checks one area: migration between formats, the mapping of a
 * path to its format and its counterpart, the ranking of headers to find the furthest one,
 * inference of the format from raw bytes, or header reading from a possibly cut stream. Header
 * content is compared through its string form.
 */
package kafka.tier.state;

import io.confluent.kafka.storage.checksum.Algorithm;
import io.confluent.kafka.storage.checksum.CheckedFileIO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import kafka.tier.TopicIdPartition;
import kafka.tier.domain.TierObjectMetadata;
import kafka.tier.store.objects.FragmentType;
import kafka.tier.store.objects.metadata.SegmentAndMetadataLayout;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.KafkaStorageException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ChecksumUtilsTest {
    /**
     * Random per run, so assertions never rely on a fixed id; TP and TIP name the same topic and
     * partition 3.
     */
    private static final UUID TOPIC_ID = UUID.randomUUID();
    private static final TopicPartition TP = new TopicPartition("my-topic", 3);
    private static final TopicIdPartition TIP = new TopicIdPartition("my-topic", TOPIC_ID, 3);
    private static final short SUPER_BLOCK_LENGTH = CheckedFileIO.DEFAULT_SUPER_BLOCK_LENGTH;

    @TempDir
    File dir;

    private static Header header(int tierEpoch, long endOffset, long materializedOffset, int materializedEpoch) {
        // A negative materializedEpoch means no epoch, so tests can build headers with and without
        // one; the status is always ONLINE.
        return new Header(TOPIC_ID, tierEpoch, endOffset, new OffsetAndEpoch(materializedOffset,
                materializedEpoch < 0 ? Optional.empty() : Optional.of(materializedEpoch)), TierPartitionStatus.ONLINE);
    }

    private static List<TierObjectMetadata> entries() {
        // Each call makes fresh random object ids, so tests compare entries field by field rather
        // than as whole objects.
        return Arrays.asList(
                new TierObjectMetadata(TIP, UUID.randomUUID(), 0, 0L, false, true, false, Optional.empty()),
                new TierObjectMetadata(TIP, UUID.randomUUID(), 1, 100L, true, false, true, Optional.of(
                        new SegmentAndMetadataLayout(Map.of(FragmentType.SEGMENT, 1000L)))));
    }

    private Path write(Algorithm algorithm, Header header) throws IOException {
        // The path depends only on the algorithm, so writing both formats gives two files in dir,
        // and writing one format again overwrites its file.
        Path path = FileTierPartitionState.path(dir, algorithm);
        FileTierPartitionState.write(path, header, entries());
        return path;
    }

    private static Header readHeader(Path path) throws IOException {
        try (CheckedFileIO file = CheckedFileIO.open(path, true, new OpenOption[]{StandardOpenOption.READ})) {
            return FileTierPartitionState.readHeader(file).get();
        }
    }

    private static void assertSameHeader(Header expected, Header actual) {
        // Compares string forms, so every field that toString prints must match.
        assertEquals(expected.toString(), actual.toString());
    }

    @Test
    public void testLoadingMigratesOtherFormatFile() throws IOException {
        Header header = header(2, 500L, 40L, 1);
        Path noChecksum = write(Algorithm.NO_CHECKSUM, header);

        // Constructing state for ADLER while only the NO_CHECKSUM file exists converts that file:
        // it disappears, and its header and entries are read back below from the ADLER path.
        FileTierPartitionState state = new FileTierPartitionState(dir, TP, Algorithm.ADLER);

        Path adler = FileTierPartitionState.path(dir, Algorithm.ADLER);
        assertFalse(Files.exists(noChecksum));
        assertEquals(Optional.of(TIP), state.topicIdPartition());
        assertEquals(new OffsetAndEpoch(40L, Optional.of(1)), state.lastLocalMaterializedSrcOffsetAndEpoch());
        assertEquals(TierPartitionStatus.ONLINE, state.status());
        try (CheckedFileIO file = CheckedFileIO.open(adler, true, new OpenOption[]{StandardOpenOption.READ})) {
            assertSameHeader(header, FileTierPartitionState.readHeader(file).get());
            FileTierPartitionIterator iterator = FileTierPartitionState.iterator(TP, file).get();
            // Only base offset, layout and partition are checked, since entries() returns
            // different object ids on each call.
            for (TierObjectMetadata expected : entries()) {
                TierObjectMetadata actual = iterator.next();
                assertEquals(expected.baseOffset(), actual.baseOffset());
                assertEquals(expected.segmentAndMetadataLayout(), actual.segmentAndMetadataLayout());
                assertEquals(TIP, actual.topicIdPartition());
            }
            // Two entries were written and two read, so any extra entry fails here.
            assertFalse(iterator.hasNext());
        }

        // Back to NO_CHECKSUM through ChecksumUtils: the content stays the same.
        ChecksumUtils.maybeMigrateChecksumFormat(Algorithm.NO_CHECKSUM, SUPER_BLOCK_LENGTH, noChecksum);
        assertFalse(Files.exists(adler));
        assertSameHeader(header, readHeader(noChecksum));
    }

    @Test
    public void testMigrationWithOnlyWantedFileOrNoFile() throws IOException {
        Path adler = FileTierPartitionState.path(dir, Algorithm.ADLER);
        // With neither file present, the call creates nothing.
        ChecksumUtils.maybeMigrateChecksumFormat(Algorithm.ADLER, SUPER_BLOCK_LENGTH, adler);
        assertEquals(0, dir.list().length);

        write(Algorithm.ADLER, header(2, 500L, 40L, 1));
        byte[] before = Files.readAllBytes(adler);
        // Only the wanted format exists, so the file is left byte for byte as it was.
        ChecksumUtils.maybeMigrateChecksumFormat(Algorithm.ADLER, SUPER_BLOCK_LENGTH, adler);
        assertArrayEquals(before, Files.readAllBytes(adler));
        assertEquals(1, dir.list().length);
    }

    @Test
    public void testMigrationWithBothFilesKeepsTheNewer() throws IOException {
        Header older = header(2, 500L, 40L, 1);
        // The tier epoch outranks the end offset: epoch 3 with end 100 beats epoch 2 with end 500.
        Header newer = header(3, 100L, 10L, 1);

        // The wanted format holds the newer file: the other one is dropped.
        Path adler = write(Algorithm.ADLER, newer);
        Path noChecksum = write(Algorithm.NO_CHECKSUM, older);
        ChecksumUtils.maybeMigrateChecksumFormat(Algorithm.ADLER, SUPER_BLOCK_LENGTH, adler);
        assertFalse(Files.exists(noChecksum));
        assertSameHeader(newer, readHeader(adler));

        // The other format holds the newer file: it replaces the wanted one.
        write(Algorithm.NO_CHECKSUM, header(3, 600L, 10L, 1));
        // Epoch 3 with end 600 now beats the ADLER file's epoch 3 with end 100, so it is converted
        // into the ADLER path and the NO_CHECKSUM file is removed.
        ChecksumUtils.maybeMigrateChecksumFormat(Algorithm.ADLER, SUPER_BLOCK_LENGTH, adler);
        assertFalse(Files.exists(noChecksum));
        assertSameHeader(header(3, 600L, 10L, 1), readHeader(adler));

        // The comparison leaves neither file open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Each entry of /proc/self/fd (Linux only) is a link to a file this process holds
                // open, and none may resolve under dir.
                assertFalse(Files.readSymbolicLink(fd.toPath()).startsWith(dir.getCanonicalPath()), fd.toString());
            } catch (NoSuchFileException e) {
                // closed meanwhile by another thread
            }
        }
    }

    @Test
    public void testCorruptFileIsNotMigrated() throws IOException {
        Path adler = write(Algorithm.ADLER, header(2, 500L, 40L, 1));
        byte[] bytes = Files.readAllBytes(adler);
        // Flipping the lowest bit of the last byte breaks the ADLER checksum, so reading the file
        // fails.
        bytes[bytes.length - 1] ^= 1;
        Files.write(adler, bytes);

        Path noChecksum = FileTierPartitionState.path(dir, Algorithm.NO_CHECKSUM);
        // The migration throws, and it neither deletes the corrupt source nor leaves a target file
        // behind.
        assertThrows(IOException.class,
            () -> ChecksumUtils.maybeMigrateChecksumFormat(Algorithm.NO_CHECKSUM, SUPER_BLOCK_LENGTH, noChecksum));
        assertTrue(Files.exists(adler));
        assertFalse(Files.exists(noChecksum));
    }

    @Test
    public void testFormatPaths() throws IOException {
        Path adler = FileTierPartitionState.path(dir, Algorithm.ADLER);
        Path noChecksum = FileTierPartitionState.path(dir, Algorithm.NO_CHECKSUM);
        // Each format's previous path is the other format's path, in both directions.
        assertEquals(noChecksum, ChecksumUtils.previousFormatPath(adler));
        assertEquals(adler, ChecksumUtils.previousFormatPath(noChecksum));
        assertEquals(Algorithm.ADLER, ChecksumUtils.tierStateFileAlgorithm(adler));
        assertEquals(Algorithm.NO_CHECKSUM, ChecksumUtils.tierStateFileAlgorithm(noChecksum));

        write(Algorithm.ADLER, header(2, 500L, 40L, 1));
        write(Algorithm.NO_CHECKSUM, header(2, 500L, 40L, 1));
        ChecksumUtils.maybeRemovePreviousFormatPath(adler);
        assertFalse(Files.exists(noChecksum));
        assertTrue(Files.exists(adler));
        // With no file of the previous format left, nothing is removed.
        ChecksumUtils.maybeRemovePreviousFormatPath(adler);
        assertTrue(Files.exists(adler));

        Path log = dir.toPath().resolve("00000000000000000000.log");
        // A name that is not a tier state file of either format is refused by both lookups.
        assertThrows(IllegalArgumentException.class, () -> ChecksumUtils.tierStateFileAlgorithm(log));
        assertThrows(IllegalArgumentException.class, () -> ChecksumUtils.previousFormatPath(log));
    }

    @Test
    public void testFurthestTierStateHeader() {
        Path path = dir.toPath();
        PathAndHeader none = new PathAndHeader(path.resolve("none"), Optional.empty());
        PathAndHeader epoch3 = new PathAndHeader(path.resolve("epoch3"), Optional.of(header(3, 100L, 10L, 1)));
        PathAndHeader epoch2 = new PathAndHeader(path.resolve("epoch2"), Optional.of(header(2, 900L, 90L, 1)));
        PathAndHeader end200 = new PathAndHeader(path.resolve("end200"), Optional.of(header(3, 200L, 5L, 1)));
        PathAndHeader materialized = new PathAndHeader(path.resolve("mat"), Optional.of(header(3, 200L, 6L, 1)));
        PathAndHeader equal = new PathAndHeader(path.resolve("equal"), Optional.of(header(3, 200L, 6L, 1)));

        assertEquals(Optional.empty(), ChecksumUtils.furthestTierStateHeader(List.of()));
        // An empty header ranks lowest, and epoch 3 beats epoch 2 even though epoch 2 has end
        // offset 900.
        assertEquals(epoch3, ChecksumUtils.furthestTierStateHeader(List.of(none, epoch3, epoch2)).get());
        // With equal epochs, the larger end offset wins, 200 over 100.
        assertEquals(end200, ChecksumUtils.furthestTierStateHeader(List.of(epoch3, end200, epoch2)).get());
        // At equal epoch and end offset the materialized offset decides, 6 over 5; materialized
        // and equal have identical headers, and the one listed earlier is expected.
        assertEquals(materialized,
            ChecksumUtils.furthestTierStateHeader(List.of(end200, materialized, equal, epoch3)).get());

        // Same offsets: an epoch wins over none, then the larger epoch with the larger offset.
        assertTrue(ChecksumUtils.compareTierStateHeaders(Optional.of(header(3, 200L, 6L, -1)),
            Optional.of(header(3, 200L, 6L, 1))));
        // A true result means the second header is further: above, only the second has an epoch;
        // here the first has both the larger epoch and the larger offset, so the result is false.
        assertFalse(ChecksumUtils.compareTierStateHeaders(Optional.of(header(3, 200L, 8L, 2)),
            Optional.of(header(3, 200L, 6L, 1))));
        assertFalse(ChecksumUtils.compareTierStateHeaders(Optional.of(header(3, 200L, 6L, 1)), Optional.empty()));
    }

    /**
     * The first case pairs epoch 2 at offset 6 with epoch 1 at offset 7, so epoch and offset order
     * the headers in opposite directions.
     */
    @Test
    public void testCompareTierStateHeadersRefusesInconsistentHeaders() {
        // A smaller epoch with a larger offset, a larger epoch with a smaller offset, and no header at all.
        assertThrows(KafkaStorageException.class, () -> ChecksumUtils.compareTierStateHeaders(
            Optional.of(header(3, 200L, 6L, 2)), Optional.of(header(3, 200L, 7L, 1))));
        // Same offset 6 but epochs 1 and 2: equal offsets with two different epochs are refused,
        // unlike the accepted case where one side has no epoch.
        assertThrows(KafkaStorageException.class, () -> ChecksumUtils.compareTierStateHeaders(
            Optional.of(header(3, 200L, 6L, 1)), Optional.of(header(3, 200L, 6L, 2))));
        // Neither header has an epoch, and their offsets, 6 and 9, differ.
        assertThrows(KafkaStorageException.class, () -> ChecksumUtils.compareTierStateHeaders(
            Optional.of(header(3, 200L, 6L, -1)), Optional.of(header(3, 200L, 9L, -1))));
        // Two missing headers also throw, unlike one missing header against a present one.
        assertThrows(KafkaStorageException.class,
            () -> ChecksumUtils.compareTierStateHeaders(Optional.empty(), Optional.empty()));
    }

    @Test
    public void testInferAlgorithm() throws IOException {
        Header header = header(2, 500L, 40L, 1);
        ByteBuffer adler = ByteBuffer.wrap(Files.readAllBytes(write(Algorithm.ADLER, header)));
        ByteBuffer noChecksum = ByteBuffer.wrap(Files.readAllBytes(write(Algorithm.NO_CHECKSUM, header)));

        assertEquals(Algorithm.ADLER, ChecksumUtils.inferAlgorithm(adler));
        // The position is still 0 afterwards, so the caller can read the whole buffer from the
        // start.
        assertEquals(0, adler.position());
        assertEquals(Algorithm.NO_CHECKSUM, ChecksumUtils.inferAlgorithm(noChecksum));
        // A header length larger than the bytes that follow.
        assertThrows(KafkaStorageException.class,
            () -> ChecksumUtils.inferAlgorithm(ByteBuffer.wrap(new byte[]{0x7f, 0, 1, 2, 3})));
    }

    @Test
    public void testReadRemoteHeader() throws IOException {
        Header header = header(2, 500L, 40L, 1);
        byte[] adler = Files.readAllBytes(write(Algorithm.ADLER, header));
        byte[] noChecksum = Files.readAllBytes(write(Algorithm.NO_CHECKSUM, header));

        // A full stream of either format gives back the header that was written.
        assertSameHeader(header, ChecksumUtils.readRemoteHeader(Algorithm.ADLER, stream(adler, adler.length)).get());
        assertSameHeader(header,
            ChecksumUtils.readRemoteHeader(Algorithm.NO_CHECKSUM, stream(noChecksum, noChecksum.length)).get());

        // Cut inside the length prefix, then inside the header.
        assertEquals(Optional.empty(), ChecksumUtils.readRemoteHeader(Algorithm.NO_CHECKSUM, stream(noChecksum, 1)));
        // Truncated input yields empty rather than an exception.
        assertEquals(Optional.empty(), ChecksumUtils.readRemoteHeader(Algorithm.NO_CHECKSUM, stream(noChecksum, 10)));
        // The ADLER cut points add SUPER_BLOCK_LENGTH, so they land as far past the super block as
        // the NO_CHECKSUM cuts land past the file start.
        assertEquals(Optional.empty(),
            ChecksumUtils.readRemoteHeader(Algorithm.ADLER, stream(adler, SUPER_BLOCK_LENGTH + 1)));
        assertEquals(Optional.empty(),
            ChecksumUtils.readRemoteHeader(Algorithm.ADLER, stream(adler, SUPER_BLOCK_LENGTH + 10)));
    }

    private static InputStream stream(byte[] bytes, int length) {
        // Exposes only the first length bytes, which simulates a partial read.
        return new ByteArrayInputStream(bytes, 0, length);
    }
}
