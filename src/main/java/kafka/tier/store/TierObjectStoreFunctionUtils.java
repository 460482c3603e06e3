/*
 * Wraps an object store upload in a cancellation check, so a task already cancelled never starts
 * the upload.
 */
package kafka.tier.store;

import java.nio.ByteBuffer;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import kafka.tier.store.objects.ObjectType;
import kafka.tier.store.objects.metadata.ObjectStoreMetadata;

/**
 * Object store calls made on behalf of a task that can be cancelled.
 */
public class TierObjectStoreFunctionUtils {

    /**
     * Uploads the buffer's remaining bytes as the object of the given type, unless the task is
     * already cancelled.
     *
     * @return the key of the uploaded object
     * @throws CancellationException if the task is cancelled
     */
    public static String putBuffer(Supplier<Boolean> isCancelled,
                                   TierObjectStore tierObjectStore,
                                   ObjectStoreMetadata metadata,
                                   ByteBuffer buffer,
                                   ObjectType objectType) {
        // The flag is read once, before the upload starts, and putBuffer is not given the
        // supplier. A cancel that arrives during the upload is therefore not seen here, and the
        // upload runs to success or failure.
        if (isCancelled.get())
            throw new CancellationException("Upload of " + metadata + " was cancelled");
        return tierObjectStore.putBuffer(metadata, buffer, objectType);
    }
}
