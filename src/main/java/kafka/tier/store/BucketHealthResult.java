/*
 * Result values that a bucket health check returns, split by the cause of failure.
 */
package kafka.tier.store;

/**
 * The outcome of a bucket health check: healthy, a failure of the customer's encryption key, missing
 * permissions, or any other failure.
 */
public enum BucketHealthResult {
    HEALTHY,
    BYOK,
    PERMISSION,
    UNCLASSIFIED
}
