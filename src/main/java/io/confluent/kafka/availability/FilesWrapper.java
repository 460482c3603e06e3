/*
 * Static pass-throughs to java.nio.file.Files that give the tier state code one class for deleting
 * paths and creating temp files; each method forwards its arguments and result unchanged.
 */
package io.confluent.kafka.availability;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The file operations of the tier state code, in one place.
 */
public class FilesWrapper {
    public static void delete(Path path) throws IOException {
        Files.delete(path);
    }

    public static boolean deleteIfExists(Path path) throws IOException {
        return Files.deleteIfExists(path);
    }

    public static Path createTempFile(String prefix, String suffix) throws IOException {
        return Files.createTempFile(prefix, suffix);
    }
}
