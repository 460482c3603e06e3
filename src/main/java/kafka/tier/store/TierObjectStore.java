/*
 * Declares the operations a tiered storage backend must provide. These are listing keys with their
 * versions, fetching objects or byte ranges, uploading files, buffers and whole segments,
 * restoring and deleting versions, and checking bucket health, most in both a blocking and a
 * CompletableFuture form. The only logic here resolves fragments. getObjectStoreFragment and its
 * async twin ask the metadata for a FragmentLocation under keyPrefix, then pass its object type
 * and byte range to the backend's getObject, always for the latest version.
 */
package kafka.tier.store;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import kafka.tier.exceptions.TierObjectStoreRetriableException;
import kafka.tier.store.objects.FragmentLocation;
import kafka.tier.store.objects.FragmentType;
import kafka.tier.store.objects.ObjectType;
import kafka.tier.store.objects.TierSegmentUpload;
import kafka.tier.store.objects.metadata.ObjectMetadata;
import kafka.tier.store.objects.metadata.ObjectStoreMetadata;

/**
 * The object store that tiered segments and their metadata are uploaded to and fetched from. Keys are
 * named by TierObjectStoreUtils.keyPath under keyPrefix().
 */
public abstract class TierObjectStore {
    /**
     * The object store services a store can run on.
     */
    public enum Backend {
        S3;

        /**
         * Returns the constant's name, so S3 gives "S3".
         */
        public String getName() {
            return name();
        }
    }

    /**
     * A key and one of its versions; a null version id names the key's latest version.
     */
    public static class KeyAndVersion {
        private final String key;
        private final String versionId;

        /**
         * Holds both values as given; neither is checked for null.
         */
        public KeyAndVersion(String key, String versionId) {
            this.key = key;
            this.versionId = versionId;
        }

        public String key() {
            return key;
        }

        public String versionId() {
            return versionId;
        }

        @Override
        public String toString() {
            return "KeyAndVersion(key=" + key + ", versionId=" + versionId + ")";
        }
    }

    /**
     * Wrapped as unmodifiable, so callers of getObjectTypesPerSegment cannot change the shared
     * list; it keeps the order listed here.
     */
    private static final List<ObjectType> OBJECT_TYPES_PER_SEGMENT = Collections.unmodifiableList(Arrays.asList(
            ObjectType.SEGMENT, ObjectType.OFFSET_INDEX, ObjectType.TIMESTAMP_INDEX, ObjectType.TRANSACTION_INDEX,
            ObjectType.PRODUCER_STATE, ObjectType.EPOCH_STATE));

    /**
     * The object types that a segment uploaded as separate objects consists of.
     */
    public static List<ObjectType> getObjectTypesPerSegment() {
        // Returns the same shared unmodifiable list on every call.
        return OBJECT_TYPES_PER_SEGMENT;
    }

    /**
     * fragmentLocation passes this prefix to toFragmentLocation, so it shapes every fragment
     * fetch.
     */
    public abstract String keyPrefix();

    public abstract Backend getBackend();

    /**
     * Every key under keyPrefix, each with its versions and delete markers when getVersionInfo is set,
     * and with an empty list otherwise.
     */
    public abstract Map<String, List<VersionInformation>> listObject(String keyPrefix, boolean getVersionInfo);

    public abstract CompletableFuture<Map<String, List<VersionInformation>>> listObjectAsync(String keyPrefix,
                                                                                           boolean getVersionInfo);

    /**
     * Fetches the object of the given type, or the byte range [byteOffsetStart, byteOffsetEndExclusive)
     * of it, in the given version (the latest when null).
     */
    protected abstract TierObjectStoreResponse getObject(ObjectStoreMetadata objectMetadata,
                                                         ObjectType objectType,
                                                         Long byteOffsetStart,
                                                         Long byteOffsetEndExclusive,
                                                         VersionInformation versionInformation);

    /**
     * getObjectStoreFragmentAsync calls it with the fragment's object type and byte range, always
     * with a null version.
     */
    protected abstract CompletableFuture<TierObjectStoreResponse> getObjectAsync(ObjectStoreMetadata objectMetadata,
                                                                                 ObjectType objectType,
                                                                                 Long byteOffsetStart,
                                                                                 Long byteOffsetEndExclusive,
                                                                                 VersionInformation versionInformation);

    /**
     * Fetches the latest version of a fragment: a whole object, or its byte range within a combined object.
     */
    public TierObjectStoreResponse getObjectStoreFragment(ObjectStoreMetadata metadata, FragmentType fragmentType) {
        // Throws IllegalArgumentException directly when the metadata has no fragment of this type;
        // the null version selects the latest.
        FragmentLocation location = fragmentLocation(metadata, fragmentType);
        return getObject(metadata, location.objectType(), location.byteOffsetStart(),
                location.byteOffsetEndExclusive(), null);
    }

    public CompletableFuture<TierObjectStoreResponse> getObjectStoreFragmentAsync(ObjectStoreMetadata metadata,
                                                                                  FragmentType fragmentType) {
        // A failed lookup is caught and returned as a failed future, so async callers see this
        // error through the future rather than as a thrown exception.
        FragmentLocation location;
        try {
            location = fragmentLocation(metadata, fragmentType);
        } catch (IllegalArgumentException e) {
            CompletableFuture<TierObjectStoreResponse> future = new CompletableFuture<>();
            future.completeExceptionally(e);
            return future;
        }
        // Only IllegalArgumentException is converted; the backend call itself happens outside the
        // try.
        return getObjectAsync(metadata, location.objectType(), location.byteOffsetStart(),
                location.byteOffsetEndExclusive(), null);
    }

    /**
     * An empty Optional from toFragmentLocation, meaning the metadata holds no such fragment,
     * becomes an IllegalArgumentException naming both the fragment type and the metadata.
     */
    private FragmentLocation fragmentLocation(ObjectStoreMetadata metadata, FragmentType fragmentType) {
        return metadata.toFragmentLocation(keyPrefix(), fragmentType).orElseThrow(() ->
                new IllegalArgumentException("No " + fragmentType + " fragment for " + metadata));
    }

    /**
     * Reads a whole fragment into memory; fragment types that FragmentType.checkGetSnapshotSupported
     * marks are refused.
     */
    public abstract ByteBuffer getSnapshot(ObjectStoreMetadata metadata, FragmentType fragmentType, int estimatedBufferSize);

    public abstract CompletableFuture<ByteBuffer> getSnapshotAsync(ObjectStoreMetadata metadata,
                                                                   FragmentType fragmentType,
                                                                   int estimatedBufferSize);

    public abstract OpaqueData prepPutSegment() throws TierObjectStoreRetriableException, IOException;

    /**
     * Uploads a file as the object of the given type; returns its key.
     */
    public abstract String putObject(ObjectStoreMetadata objectMetadata, File file, ObjectType objectType);

    public abstract CompletableFuture<String> putObjectAsync(ObjectStoreMetadata objectMetadata, File file, ObjectType objectType);

    /**
     * Uploads the remaining bytes of a buffer as the object of the given type; returns its key.
     */
    public abstract String putBuffer(ObjectStoreMetadata objectMetadata, ByteBuffer buffer, ObjectType objectType);

    public abstract CompletableFuture<String> putBufferAsync(ObjectStoreMetadata objectMetadata,
                                                             ByteBuffer buffer,
                                                             ObjectType objectType);

    /**
     * Makes the given earlier version of a key its latest version again.
     */
    public abstract void restoreObjectByCopy(ObjectMetadata objectMetadata, String key, VersionInformation lastLiveVersion);

    public abstract CompletableFuture<Void> restoreObjectByCopyAsync(ObjectMetadata objectMetadata,
                                                                     String key,
                                                                     VersionInformation lastLiveVersion);

    /**
     * Uploads a segment and its metadata files as separate objects.
     */
    public abstract void putSegment(TierSegmentUpload<?> tierSegmentUpload);

    public abstract CompletableFuture<Void> putSegmentAsync(TierSegmentUpload<?> tierSegmentUpload);

    public abstract void deleteSegment(ObjectMetadata objectMetadata);

    public abstract CompletableFuture<Void> deleteSegmentAsync(ObjectMetadata objectMetadata);

    /**
     * The TierObjectAttribute it returns keeps size -1 unless it is built with a size.
     */
    public abstract TierObjectAttribute objectExists(ObjectStoreMetadata objectMetadata, ObjectType objectType)
            throws TierObjectStoreRetriableException;

    public abstract CompletableFuture<TierObjectAttribute> objectExistsAsync(ObjectStoreMetadata objectMetadata,
                                                                             ObjectType objectType);

    public abstract void deleteVersions(List<KeyAndVersion> keys);

    public abstract CompletableFuture<Void> deleteVersionsAsync(List<KeyAndVersion> keys);

    public abstract BucketHealthResult checkBucketHealth();

    public abstract void close();
}
