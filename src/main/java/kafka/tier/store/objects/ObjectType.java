/*
 * Lists every kind of stored object, each with the suffix that ends its key, and maps the types
 * that carry end-to-end checksums onto the checksum library's enum. Key builders such as
 * partitionObjectPath append the suffix after the object id.
 */
package kafka.tier.store.objects;

import io.confluent.kafka.storage.checksum.E2EChecksumProtectedObjectType;

/**
 * The kinds of object kept in the object store; the suffix ends the object's key.
 */
public enum ObjectType {
    SEGMENT("segment"),
    OFFSET_INDEX("offset-index"),
    TIMESTAMP_INDEX("timestamp-index"),
    TRANSACTION_INDEX("transaction-index"),
    PRODUCER_STATE("producer-state"),
    EPOCH_STATE("epoch-state"),
    SEGMENT_WITH_METADATA("combined"),
    DA_OFFSET_MAP("da-offset-map"),
    HEALTH_CHECK("health-check"),
    TIER_TOPIC_HEAD_DATA_LOSS_REPORT("data-loss-report");

    private final String suffix;

    ObjectType(String suffix) {
        this.suffix = suffix;
    }

    public String suffix() {
        return suffix;
    }

    /**
     * The type whose uploads may carry an end-to-end checksum, or null for a type that has none.
     */
    public E2EChecksumProtectedObjectType toE2EChecksumProtectedObjectType() {
        // Only SEGMENT, OFFSET_INDEX, TIMESTAMP_INDEX and PRODUCER_STATE map. Every other type,
        // including TRANSACTION_INDEX and SEGMENT_WITH_METADATA, gives null, so callers must check
        // the result before use.
        switch (this) {
            case SEGMENT:
                return E2EChecksumProtectedObjectType.SEGMENT;
            case OFFSET_INDEX:
                return E2EChecksumProtectedObjectType.OFFSET_INDEX;
            case TIMESTAMP_INDEX:
                return E2EChecksumProtectedObjectType.TIMESTAMP_INDEX;
            case PRODUCER_STATE:
                return E2EChecksumProtectedObjectType.PRODUCER_STATE;
            default:
                return null;
        }
    }
}
