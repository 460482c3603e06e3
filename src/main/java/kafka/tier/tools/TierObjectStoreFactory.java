/*
 * Keeps one shared object store per backend for the tools. getObjectStoreInstance creates the
 * store on its first call and returns the cached one afterwards, ignoring any config passed later.
 * closeBackendInstance removes and closes the store, so the next get builds a new one. Both
 * methods synchronize on the class, so creation and closing never interleave.
 */
package kafka.tier.tools;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import kafka.tier.store.S3TierObjectStore;
import kafka.tier.store.S3TierObjectStoreConfig;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreConfig;

import org.apache.kafka.common.utils.Time;

/**
 * Creates the object store of a backend once and hands the same instance to every caller until it is
 * closed.
 */
public class TierObjectStoreFactory {
    private static final Map<TierObjectStore.Backend, TierObjectStore> INSTANCES =
            new EnumMap<>(TierObjectStore.Backend.class);

    public static synchronized TierObjectStore getObjectStoreInstance(Time time,
                                                                      TierObjectStore.Backend backend,
                                                                      TierObjectStoreConfig config) {
        return INSTANCES.computeIfAbsent(backend, b -> {
            switch (b) {
                case S3:
                    // The cast throws ClassCastException unless the config is an
                    // S3TierObjectStoreConfig, such as generateBackendConfig builds for S3. If
                    // construction throws, nothing is cached.
                    return new S3TierObjectStore((S3TierObjectStoreConfig) config, Optional.empty());
                default:
                    throw new IllegalArgumentException("Unsupported object store backend: " + b);
            }
        });
    }

    /**
     * Closes the backend's instance, if any; the next getObjectStoreInstance creates a new one.
     */
    public static synchronized void closeBackendInstance(TierObjectStore.Backend backend) {
        // Removing before closing means a close that throws still leaves no cached instance
        // behind.
        TierObjectStore objectStore = INSTANCES.remove(backend);
        if (objectStore != null)
            objectStore.close();
    }
}
