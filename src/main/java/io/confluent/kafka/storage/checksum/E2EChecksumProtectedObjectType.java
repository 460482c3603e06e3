/*
 * Each constant fixes at declaration whether its checksum is computed at upload. Only SEGMENT is
 * false, so it alone depends on a checksum recorded earlier; whether protection applies at all is
 * decided separately by E2EChecksumStore.
 */
package io.confluent.kafka.storage.checksum;

/**
 * The object types whose uploads can carry an end-to-end CRC32C checksum.
 */
public enum E2EChecksumProtectedObjectType {
    SEGMENT(false),
    OFFSET_INDEX(true),
    TIMESTAMP_INDEX(true),
    PRODUCER_STATE(true);

    private final boolean calculateBeforeUpload;

    E2EChecksumProtectedObjectType(boolean calculateBeforeUpload) {
        this.calculateBeforeUpload = calculateBeforeUpload;
    }

    /**
     * True when the checksum is computed from the file at upload; false when it was recorded in the
     * E2EChecksumStore as the file was written (a segment is not read again to compute it).
     */
    public boolean shouldCalculateBeforeUpload() {
        return calculateBeforeUpload;
    }
}
