// Stand-in for the broker's error of the same name, which no public package serves (see README).
package org.apache.kafka.common.errors;

/**
 * A tier state file exists in both checksum formats.
 */
public class MultiChecksumTypeException extends KafkaStorageException {
    public MultiChecksumTypeException(String message) {
        super(message);
    }
}
