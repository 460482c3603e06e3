/*
 * Bundles everything one segment upload needs and undoes the checksum bookkeeping after it. The
 * upload path reads the files, optional buffers and throttler through the accessors. Once the
 * segment is stored, postPutSegmentCleanup removes the CRC entries held for the file-backed parts
 * only.
 */
package kafka.tier.store.objects;

import io.confluent.kafka.storage.checksum.E2EChecksumStore;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Optional;

import kafka.tier.store.objects.metadata.ObjectMetadata;

import org.apache.kafka.storage.internals.utils.Throttler;

/**
 * A segment to upload with its metadata: the segment and index files, the producer state snapshot as a
 * File or a ByteBuffer (T), the aborted transactions and the epoch state when present, and the throttler
 * that file uploads go through.
 */
public class TierSegmentUpload<T> {
    private final ObjectMetadata objectMetadata;
    private final File segment;
    private final File offsetIdx;
    private final File timestampIdx;
    /**
     * T is File or ByteBuffer, and postPutSegmentCleanup drops a checksum only when the snapshot
     * is a File.
     */
    private final Optional<T> producerStateSnapshotOpt;
    /**
     * The transaction index and epoch state are buffers, so the cleanup never touches them.
     */
    private final Optional<ByteBuffer> txnIdxOpt;
    private final Optional<ByteBuffer> epochStateOpt;
    private final Optional<Throttler> throttlerOpt;

    public TierSegmentUpload(ObjectMetadata objectMetadata,
                             File segment,
                             File offsetIdx,
                             File timestampIdx,
                             Optional<T> producerStateSnapshotOpt,
                             Optional<ByteBuffer> txnIdxOpt,
                             Optional<ByteBuffer> epochStateOpt,
                             Optional<Throttler> throttlerOpt) {
        this.objectMetadata = objectMetadata;
        this.segment = segment;
        this.offsetIdx = offsetIdx;
        this.timestampIdx = timestampIdx;
        this.producerStateSnapshotOpt = producerStateSnapshotOpt;
        this.txnIdxOpt = txnIdxOpt;
        this.epochStateOpt = epochStateOpt;
        this.throttlerOpt = throttlerOpt;
    }

    public ObjectMetadata objectMetadata() {
        return objectMetadata;
    }

    public File segment() {
        return segment;
    }

    public File offsetIdx() {
        return offsetIdx;
    }

    public File timestampIdx() {
        return timestampIdx;
    }

    public Optional<T> producerStateSnapshotOpt() {
        return producerStateSnapshotOpt;
    }

    public Optional<ByteBuffer> txnIdxOpt() {
        return txnIdxOpt;
    }

    public Optional<ByteBuffer> epochStateOpt() {
        return epochStateOpt;
    }

    public Optional<Throttler> throttlerOpt() {
        return throttlerOpt;
    }

    /**
     * Drops the checksums of the uploaded files from the store once the segment is in the object store.
     */
    public void postPutSegmentCleanup(E2EChecksumStore checksumStore) {
        // The segment and both index files are always removed, with no presence check.
        checksumStore.removeCrc(segment);
        checksumStore.removeCrc(offsetIdx);
        checksumStore.removeCrc(timestampIdx);
        producerStateSnapshotOpt.ifPresent(snapshot -> {
            // The run-time type decides, because T is erased; a ByteBuffer snapshot is skipped.
            if (snapshot instanceof File)
                checksumStore.removeCrc((File) snapshot);
        });
    }

    @Override
    public String toString() {
        // Leaves out the indexes, snapshot and buffers.
        return "TierSegmentUpload(" + objectMetadata + ", segment=" + segment + ")";
    }
}
