/*
 * Each format constant carries the file name ending that marks it, and CheckedFileIO picks a
 * file's format by matching these endings.
 */
package io.confluent.kafka.storage.checksum;

/**
 * The format of a tier state file, told by the end of its name.
 */
public enum Algorithm {
    /**
     * A super block with an Adler32 checksum of the content, then the content.
     */
    ADLER(".tierstate.adler"),
    /**
     * The bare content.
     */
    NO_CHECKSUM(".tierstate");

    public final String suffix;

    Algorithm(String suffix) {
        this.suffix = suffix;
    }
}
