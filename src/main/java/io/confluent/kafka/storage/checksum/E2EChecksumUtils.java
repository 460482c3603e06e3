/*
 * Computes CRC32C checksums of files or buffers and encodes each as base64 of its 4 big-endian
 * bytes, or fetches a checksum recorded earlier in an E2EChecksumStore.
 */
package io.confluent.kafka.storage.checksum;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.zip.CRC32C;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CRC32C checksums in the form S3 checks in x-amz-checksum-crc32c: base64 of the checksum's 4 big-endian
 * bytes.
 */
public class E2EChecksumUtils {
    private static final Logger log = LoggerFactory.getLogger(E2EChecksumUtils.class);

    /**
     * The checksum of the file's content; empty when the file cannot be read.
     */
    public static Optional<String> compute32BitBase64Crc32c(File file) {
        CRC32C crc = new CRC32C();
        byte[] buffer = new byte[64 * 1024];
        // Any IOException, a missing file included, ends in a warning and an empty result instead
        // of a thrown error.
        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            int read;
            // With a non-empty buffer, read returns at least one byte or -1, so the loop ends only
            // at the end of the stream.
            while ((read = inputStream.read(buffer)) > 0)
                crc.update(buffer, 0, read);
        } catch (IOException e) {
            log.warn("Could not compute the checksum of {}", file, e);
            return Optional.empty();
        }
        return Optional.of(toBase64(crc.getValue()));
    }

    /**
     * The checksum of the buffer's remaining bytes; the buffer's position is left as it was.
     */
    public static String compute32BitBase64Crc32c(ByteBuffer buffer) {
        CRC32C crc = new CRC32C();
        // The duplicate shares the bytes but has its own position, which CRC32C.update advances
        // instead of the caller's.
        crc.update(buffer.duplicate());
        return toBase64(crc.getValue());
    }

    /**
     * The checksum recorded for the file in the store; empty when none was recorded.
     */
    public static Optional<String> getBase64CrcFromStore(E2EChecksumStore checksumStore, File file,
                                                         Map<String, String> metadata) {
        Optional<String> crc = checksumStore.crc(file);
        if (!crc.isPresent())
            log.debug("No checksum recorded for {} (object metadata {})", file, metadata);
        return crc;
    }

    private static String toBase64(long crc) {
        // ByteBuffer is big-endian by default, and the cast keeps the low 32 bits. The 4 bytes
        // encode to 8 base64 characters ending in "==".
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(4).putInt((int) crc).array());
    }
}
