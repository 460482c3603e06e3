/*
 * Keeps a concurrent map from absolute file path to base64 checksum, which putCrc fills, crc reads
 * and removeCrc clears, next to a fixed set of types that turns protection on.
 */
package io.confluent.kafka.storage.checksum;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base64 CRC32C checksums of local files, recorded as the files are written, and the object types
 * whose uploads are checksum protected.
 */
public class E2EChecksumStore {
    private final Set<E2EChecksumProtectedObjectType> protectedTypes;
    private final Map<String, String> crcs = new ConcurrentHashMap<>();

    public E2EChecksumStore(Set<E2EChecksumProtectedObjectType> protectedTypes) {
        this.protectedTypes = protectedTypes;
    }

    public boolean checksumProtectionEnabled(E2EChecksumProtectedObjectType objectType) {
        // A null type gives false without touching the set.
        return objectType != null && protectedTypes.contains(objectType);
    }

    public void putCrc(File file, String base64Crc) {
        // Keyed by absolute path, so relative and absolute Files for one path share an entry; a
        // later put replaces the earlier checksum.
        crcs.put(file.getAbsolutePath(), base64Crc);
    }

    public Optional<String> crc(File file) {
        return Optional.ofNullable(crcs.get(file.getAbsolutePath()));
    }

    public void removeCrc(File file) {
        crcs.remove(file.getAbsolutePath());
    }
}
