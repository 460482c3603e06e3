/*
 * Packs a UUID's two longs into 16 bytes and encodes them as URL-safe base64 without padding, and
 * reverses the conversion; 16 bytes always give 22 characters.
 */
package kafka.utils;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/**
 * Conversions between a UUID and its URL-safe base64 form without padding (22 characters), as topic ids are shown.
 */
public class CoreUtils {
    public static String uuidToBase64(UUID uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.array());
    }

    public static UUID uuidFromBase64(String str) {
        ByteBuffer buffer = ByteBuffer.wrap(Base64.getUrlDecoder().decode(str));
        // Reads the most significant half first, matching the order in which uuidToBase64 writes.
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}
