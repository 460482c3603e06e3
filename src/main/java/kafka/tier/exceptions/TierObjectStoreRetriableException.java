/*
 * Unchecked exception for an object store failure, always built with a cause.
 */
package kafka.tier.exceptions;

public class TierObjectStoreRetriableException extends RuntimeException {
    public TierObjectStoreRetriableException(String message, Throwable cause) {
        super(message, cause);
    }
}
