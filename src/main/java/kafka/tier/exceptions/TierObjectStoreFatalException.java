/*
 * Unchecked exception for an object store failure, carrying a message and optionally its cause.
 */
package kafka.tier.exceptions;

public class TierObjectStoreFatalException extends RuntimeException {
    public TierObjectStoreFatalException(String message) {
        super(message);
    }

    public TierObjectStoreFatalException(String message, Throwable cause) {
        super(message, cause);
    }
}
