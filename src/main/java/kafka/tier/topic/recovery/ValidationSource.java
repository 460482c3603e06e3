package kafka.tier.topic.recovery;

/**
 * Why a tier topic data loss detection runs.
 */
public enum ValidationSource {
    /**
     * The broker restarted after a shutdown that was not clean.
     */
    UNCLEAN_RESTART_VALIDATION,
    /**
     * An operator asked for it.
     */
    ON_DEMAND_VALIDATION
}
