/*
 * Unchecked exception for a failed end-to-end checksum check on upload. One constructor takes a
 * free message and the other builds the message from the object metadata.
 */
package kafka.tier.exceptions;

import kafka.tier.store.objects.metadata.ObjectMetadata;

/**
 * The object store refused an upload whose body did not match the checksum sent with it.
 */
public class E2EChecksumInvalidException extends RuntimeException {
    public E2EChecksumInvalidException(String message, Throwable cause) {
        super(message, cause);
    }

    public E2EChecksumInvalidException(ObjectMetadata objectMetadata, Throwable cause) {
        super("Checksum mismatch while uploading segment: " + objectMetadata, cause);
    }
}
