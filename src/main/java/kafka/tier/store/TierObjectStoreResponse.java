/*
 * Exposes a fetched object's body as a stream. Because close() declares no checked exception,
 * try-with-resources needs no catch.
 */
package kafka.tier.store;

import java.io.InputStream;

/**
 * The body of an object fetched from the object store. Closing it releases the connection.
 */
public interface TierObjectStoreResponse extends AutoCloseable {
    InputStream getInputStream();

    @Override
    void close();
}
