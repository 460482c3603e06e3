package kafka.tier.state;

/**
 * The state of a partition's tier state, stored in the tier state file header as its ordinal.
 */
public enum TierPartitionStatus {
    /**
     * Nothing materialized yet.
     */
    INIT,
    /**
     * Materializing the tier topic up to its end.
     */
    CATCHUP,
    /**
     * Materialized up to the end of the tier topic, following it.
     */
    ONLINE,
    /**
     * Tiering is disabled for the partition.
     */
    DISABLED,
    /**
     * Materialization failed.
     */
    ERROR
}
