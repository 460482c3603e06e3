// Stand-in for the broker's error of the same name, which no public package serves (see README).
package org.apache.kafka.common.errors;

/**
 * A tier state file exists only in the other checksum format than the one asked for.
 */
public class OtherChecksumTypeException extends KafkaStorageException {
    public OtherChecksumTypeException(String message) {
        super(message);
    }
}
