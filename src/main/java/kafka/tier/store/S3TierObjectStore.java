/*
 * Stores and fetches tiered-storage objects such as segments, indexes, snapshots and health probes
 * in one S3 bucket under a key prefix, offering each operation as a blocking call and as a
 * CompletableFuture-returning call. The static client method builds the blocking client, the
 * optional async client and the credentials provider from the config, and the constructor checks
 * the bucket region before the store is used. Blocking calls run inside
 * checkExpiredCredentialsExceptionAndTryRefresh, which refreshes credentials on an expired-token
 * error but still rethrows it, so retrying is left to the caller; each catch block then maps SDK
 * errors to retriable, fatal or checksum-mismatch exceptions. Async calls map their failures
 * through convertOperationException or convertFetchException, and uploads attach a CRC32C header
 * that is taken from the checksum store or computed from the data.
 */
package kafka.tier.store;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.auth.PropertiesFileCredentialsProvider;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.MultiObjectDeleteException;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;
import com.amazonaws.services.s3.model.VersionListing;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;

import io.confluent.kafka.storage.checksum.E2EChecksumProtectedObjectType;
import io.confluent.kafka.storage.checksum.E2EChecksumStore;
import io.confluent.kafka.storage.checksum.E2EChecksumUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import kafka.server.KafkaConfig;
import kafka.tier.exceptions.E2EChecksumInvalidException;
import kafka.tier.exceptions.TierObjectStoreFatalException;
import kafka.tier.exceptions.TierObjectStoreRetriableException;
import kafka.tier.store.objects.FragmentType;
import kafka.tier.store.objects.ObjectType;
import kafka.tier.store.objects.TierSegmentUpload;
import kafka.tier.store.objects.metadata.HealthMetadata;
import kafka.tier.store.objects.metadata.ObjectMetadata;
import kafka.tier.store.objects.metadata.ObjectStoreMetadata;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.kafka.common.utils.ByteBufferInputStream;
import org.apache.kafka.common.utils.SecurityUtils;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.storage.internals.utils.Throttler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import software.amazon.awssdk.core.exception.RetryableException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.GetObjectAttributesRequest;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsRequest;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectAttributes;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

/**
 * Tier object store backed by Amazon S3. Blocking calls go through the v1 SDK client; async calls go through
 * the v2 async client when it could be built.
 */
public class S3TierObjectStore extends TierObjectStore {
    private static final Logger log = LoggerFactory.getLogger(S3TierObjectStore.class);

    /**
     * Cluster and broker ids are passed into objectMetadata(...) when the user metadata for
     * uploads, async copies and health probes is built.
     */
    private final Optional<String> clusterIdOpt;
    private final Optional<Integer> brokerIdOpt;
    /**
     * The blocking client, used by every non-async method and by expectBucket during construction;
     * close shuts it down.
     */
    private final AmazonS3 client;
    /**
     * Empty when buildAsyncClient declined to build a client or when the four-argument constructor
     * was used. Most async methods then fail through checkAsyncClientPresent, while getObjectAsync
     * and objectExistsAsync fall back to the blocking calls.
     */
    private final Optional<S3AsyncClient> asyncClientOpt;
    /**
     * Refreshed by tryRefreshCredentials. It is empty when a null provider was passed in, and then
     * an expired-token error only moves the refresh counter.
     */
    private final Optional<AWSCredentialsProvider> credentialsProvider;
    private final String bucket;
    /**
     * Returned by keyPrefix and passed to keyPath, so it shapes every object key this store reads
     * or writes.
     */
    private final String prefix;
    /**
     * When non-null, sent as the server-side encryption algorithm on uploads; together with the
     * key below it decides usesKms.
     */
    private final String sseAlgorithm;
    /**
     * The KMS key id, sent on uploads and copies only when usesKms holds.
     */
    private final String sseCustomerEncryptionKey;
    /**
     * Given to every S3TierObjectStoreResponse as the auto-abort size of the fetched stream.
     */
    private final int autoAbortThresholdBytes;
    /**
     * Counts consecutive expired-token errors seen without a successful call and is shared across
     * threads. checkExpiredCredentialsExceptionAndTryRefresh resets it, and tryRefreshCredentials
     * reads and increments it.
     */
    private AtomicInteger credentialsRefreshRetries = new AtomicInteger();
    /**
     * Created on first use by getExecutor for throttled async uploads and shut down by close; it
     * stays empty if no throttled async upload ever runs.
     */
    private Optional<ExecutorService> executorOpt = Optional.empty();

    /**
     * When empty, getCrc gives no checksum for file uploads and post-upload cleanup is skipped;
     * buffer uploads compute their CRC either way.
     */
    private final Optional<E2EChecksumStore> checksumStoreOpt;

    // Maximum number of consecutive credential refresh attempts without a successful request before
    // further refresh attempts are skipped.
    private static final int DEFAULT_S3_MAX_CREDENTIAL_REFRESH_RETRIES = 5;

    /**
     * S3's DeleteObjects accepts at most 1000 keys per request, so deleteVersions and
     * deleteVersionsAsync split their input into batches of this size.
     */
    private static final int DEFAULT_S3_DELETE_BATCH_SIZE = 1000;
    /**
     * Page size asked for on each list request; listing goes on page by page until a result is no
     * longer truncated.
     */
    private static final int DEFAULT_S3_MAX_LIST_KEYS = 1000;

    private static final String CRC32C = "CRC32C";
    /**
     * Header that carries the base64 CRC32C of the body. When S3 finds a mismatch it answers with
     * the BadDigest code, which the upload paths turn into E2EChecksumInvalidException.
     */
    private static final String CRC32C_HEADER = "x-amz-checksum-crc32c";
    private static final String ERROR_CODE_BAD_DIGEST = "BadDigest";
    /**
     * The error code that makes checkExpiredCredentialsExceptionAndTryRefresh attempt a
     * credentials refresh.
     */
    static final String ERROR_CODE_EXPIRED_TOKEN = "ExpiredToken";
    /**
     * The error code that getSnapshot and getSnapshotAsync treat as a missing object, turning it
     * into a fatal error.
     */
    private static final String ERROR_CODE_NO_SUCH_KEY = "NoSuchKey";

    /**
     * Builds the clients and the credentials provider through client(config). Construction
     * therefore fails with TierObjectStoreFatalException on unreadable SSL material, and, through
     * expectBucket, when GetBucketLocation fails and no endpoint override is set.
     */
    public S3TierObjectStore(S3TierObjectStoreConfig config, Optional<E2EChecksumStore> checksumStoreOpt) {
        this(client(config), config, checksumStoreOpt);
    }

    /**
     * Constructor used with the result of client(), which carries the AmazonS3 client, the optional async client
     * and the credentialsProvider used to create them.
     */
    S3TierObjectStore(AmazonS3ClientAndCredentialsProvider clientAndCredentialsProvider,
                      S3TierObjectStoreConfig config,
                      Optional<E2EChecksumStore> checksumStoreOpt) {
        this(clientAndCredentialsProvider.client(),
            clientAndCredentialsProvider.asyncClientOpt(),
            clientAndCredentialsProvider.credentialsProvider(),
            config,
            checksumStoreOpt);
    }

    /**
     * Leaves the async client empty, so async calls either throw through checkAsyncClientPresent
     * or fall back to the blocking calls.
     */
    S3TierObjectStore(AmazonS3 client,
                      AWSCredentialsProvider credentialsProvider,
                      S3TierObjectStoreConfig config,
                      Optional<E2EChecksumStore> checksumStoreOpt) {
        this(client, Optional.empty(), credentialsProvider, config, checksumStoreOpt);
    }

    /**
     * All constructors end here. expectBucket calls GetBucketLocation through client while the
     * object is still being built, so client and bucket must be assigned first, and a failure
     * there aborts construction.
     */
    S3TierObjectStore(AmazonS3 client,
                      Optional<S3AsyncClient> asyncClientOpt,
                      AWSCredentialsProvider credentialsProvider,
                      S3TierObjectStoreConfig config,
                      Optional<E2EChecksumStore> checksumStoreOpt) {
        this.clusterIdOpt = config.clusterIdOpt;
        this.brokerIdOpt = config.brokerIdOpt;
        this.client = client;
        this.asyncClientOpt = asyncClientOpt;
        // A null provider becomes empty, so tryRefreshCredentials then has nothing to refresh.
        this.credentialsProvider = Optional.ofNullable(credentialsProvider);
        this.bucket = config.s3Bucket;
        this.prefix = config.s3Prefix;
        this.sseAlgorithm = config.s3SseAlgorithm;
        this.sseCustomerEncryptionKey = config.s3SseCustomerEncryptionKey;
        this.autoAbortThresholdBytes = config.s3AutoAbortThresholdBytes;
        // Makes a network call during construction. A region mismatch only logs a warning, while a
        // failed call throws unless an endpoint override is set.
        expectBucket(bucket, config.s3Region, config.s3EndpointOverride);
        this.checksumStoreOpt = checksumStoreOpt;
    }

    @Override
    public String keyPrefix() {
        return prefix;
    }

    @Override
    public TierObjectStore.Backend getBackend() {
        return Backend.S3;
    }

    /**
     * Collects every key under keyPrefix, following continuation tokens until S3 reports that the
     * listing is no longer truncated. Keys go into a set, so the result holds no duplicates, and a
     * prefix that matches nothing gives an empty set. SdkClientException, which also covers
     * service errors, becomes retriable and anything else becomes fatal.
     */
    private Set<String> listObjectsWithoutVersions(String keyPrefix) {
        Set<String> objects = new HashSet<>();
        try {
            // The lambda fills the outer set and returns null; only its side effect is used.
            checkExpiredCredentialsExceptionAndTryRefresh(() -> {
                final ListObjectsV2Request req = new ListObjectsV2Request()
                        .withBucketName(bucket)
                        .withPrefix(keyPrefix)
                        .withMaxKeys(DEFAULT_S3_MAX_LIST_KEYS);
                ListObjectsV2Result result;
                do {
                    result = client.listObjectsV2(req);
                    for (S3ObjectSummary objectSummary : result.getObjectSummaries()) {
                        objects.add(objectSummary.getKey());
                    }
                    // The same request object is reused, and setting the next token before looping
                    // makes the following call resume after the last page. For 2500 keys at 1000
                    // per page, the loop runs three times.
                    String token = result.getNextContinuationToken();
                    req.setContinuationToken(token);
                } while (result.isTruncated());
                log.debug("TierObjectStore listObjects versions: false keyPrefix:  " + keyPrefix
                        + " # of objects returned: " + objects.size());
                return null;
            });
            return objects;
        } catch (SdkClientException e) {
            throw new TierObjectStoreRetriableException("Failed to list the objects (without versions) with prefix: " +
                    keyPrefix, e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException(
                    "Unknown exception while listing objects (without versions) with prefix: " + keyPrefix, e);
        }

    }

    /**
     * With getVersionInfo false, each key maps to an empty list. Otherwise each key maps to every
     * version and delete marker S3 returns for it, in listing order, each tagged with its
     * delete-marker and latest flags. Errors are mapped as in listObjectsWithoutVersions.
     */
    @Override
    public Map<String, List<VersionInformation>> listObject(String keyPrefix, boolean getVersionInfo) {
        Map<String, List<VersionInformation>> results = new HashMap<>();
        if (!getVersionInfo) {
            for (String object: listObjectsWithoutVersions(keyPrefix)) {
                results.put(object, new ArrayList<>());
            }
            return results;
        }
        try {
            checkExpiredCredentialsExceptionAndTryRefresh(() -> {
                ListVersionsRequest request = new ListVersionsRequest()
                        .withBucketName(bucket)
                        .withPrefix(keyPrefix)
                        .withMaxResults(DEFAULT_S3_MAX_LIST_KEYS);
                // The first page comes from listVersions and later pages from
                // listNextBatchOfVersions, which carries the markers of the previous listing
                // forward.
                VersionListing versionListings = client.listVersions(request);
                while (true) {
                    for (S3VersionSummary versionSummary : versionListings.getVersionSummaries()) {
                        // A key can show up on several pages, so its list is created once and then
                        // appended to.
                        results.putIfAbsent(versionSummary.getKey(), new ArrayList<>());
                        S3VersionInformation versionInfo = new S3VersionInformation(versionSummary.getVersionId(),
                                versionSummary.isDeleteMarker(),
                                versionSummary.isLatest());
                        results
                                .get(versionSummary.getKey())
                                .add(versionInfo);
                    }
                    if (!versionListings.isTruncated()) {
                        break;
                    }
                    versionListings = client.listNextBatchOfVersions(versionListings);
                }

                // The string of all keys and versions is built only when debug logging is on,
                // because building it walks the whole result.
                if (log.isDebugEnabled()) {
                    StringBuilder allBlobs = new StringBuilder();
                    results.forEach((key, versions) -> allBlobs.append("[").append(key).append("->")
                            .append(Arrays.toString(versions.toArray()))
                            .append("] "));
                    log.debug(
                            "TierObjectStore listObjects versions: true" + " keyPrefix: " + keyPrefix + " " + allBlobs);
                }
                return null;
            });
            return results;
        } catch (SdkClientException e) {
            throw new TierObjectStoreRetriableException("Failed to list the objects with prefix: " +
                    keyPrefix, e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException(
                    "Unknown exception while listing objects with prefix: " + keyPrefix, e);
        }
    }

    /**
     * Async listing built on the paginator: the subscriber adds each key to the map with an empty
     * list, and the returned future completes with the map once the paginator's completion future
     * finishes. On error, the failure's cause is mapped through convertOperationException. A
     * failure while building the request fails the future directly.
     */
    private CompletableFuture<Map<String, List<VersionInformation>>> listObjectsWithoutVersionsAsync(String keyPrefix) {
        final CompletableFuture<Map<String, List<VersionInformation>>> future = new CompletableFuture<>();
        try {
            final Map<String, List<VersionInformation>> objects = new HashMap<>();
            final software.amazon.awssdk.services.s3.model.ListObjectsV2Request request =
                    software.amazon.awssdk.services.s3.model.ListObjectsV2Request.builder()
                    .bucket(bucket)
                    .prefix(keyPrefix)
                    .maxKeys(DEFAULT_S3_MAX_LIST_KEYS)
                    .build();

            // get() is called without a check here and relies on listObjectAsync having called
            // checkAsyncClientPresent first.
            asyncClientOpt.get()
                    .listObjectsV2Paginator(request)
                    .subscribe(response -> response.contents().forEach(object -> objects.putIfAbsent(object.key(), new ArrayList<>())))
                    .whenComplete((response, e) -> {
                        if (e != null) {
                            future.completeExceptionally(convertOperationException(e.getCause(),
                                    "list object without versions",
                                    Optional.empty(),
                                    Optional.empty(),
                                    Optional.empty(),
                                    Optional.of(keyPrefix),
                                    Optional.empty()));
                        } else {
                            future.complete(objects);
                        }
                    });
        } catch (Exception e) {
            log.error("Failed to send async list request without version, keyPrefix: {}", keyPrefix, e);
            future.completeExceptionally(e);
        }

        return future;
    }

    /**
     * The async-client check comes before the try, so a missing client throws to the caller
     * instead of failing the returned future.
     */
    @Override
    public CompletableFuture<Map<String, List<VersionInformation>>> listObjectAsync(String keyPrefix, boolean getVersionInfo) {
        checkAsyncClientPresent("listObject");
        if (!getVersionInfo) {
            return listObjectsWithoutVersionsAsync(keyPrefix);
        }

        final CompletableFuture<Map<String, List<VersionInformation>>> future = new CompletableFuture<>();
        try {
            final Map<String, List<VersionInformation>> results = new HashMap<>();
            final ListObjectVersionsRequest request = ListObjectVersionsRequest.builder()
                    .bucket(bucket)
                    .prefix(keyPrefix)
                    .maxKeys(DEFAULT_S3_MAX_LIST_KEYS)
                    .build();

            // The subscriber handles each page and writes into results; the future is completed
            // only from whenComplete, after all pages are done.
            asyncClientOpt.get()
                    .listObjectVersionsPaginator(request)
                    .subscribe(response -> {
                        // Within a page, all versions are added before that page's delete markers,
                        // and each carries deleteMarker false.
                        response.versions().forEach(version -> {
                            results.putIfAbsent(version.key(), new ArrayList<>());
                            results.get(version.key()).add(new S3VersionInformation(version.versionId(), false, version.isLatest()));
                        });

                        response.deleteMarkers().forEach(deleteMarker -> {
                            results.putIfAbsent(deleteMarker.key(), new ArrayList<>());
                            results.get(deleteMarker.key())
                                    .add(new S3VersionInformation(deleteMarker.versionId(), true, deleteMarker.isLatest()));
                        });
                    })
                    .whenComplete((response, e) -> {
                        // The failure's cause, not the failure itself, is passed to
                        // convertOperationException for classification.
                        if (e != null) {
                            future.completeExceptionally(convertOperationException(e.getCause(),
                                    "list object",
                                    Optional.empty(),
                                    Optional.empty(),
                                    Optional.empty(),
                                    Optional.of(keyPrefix),
                                    Optional.empty()));
                        } else {
                            if (log.isDebugEnabled()) {
                                StringBuilder allBlobs = new StringBuilder();
                                results.forEach((key, versions) -> allBlobs.append("[").append(key).append("->")
                                        .append(Arrays.toString(versions.toArray()))
                                        .append("] "));
                                log.debug(
                                        "TierObjectStore listObjects versions: true" + " keyPrefix: " + keyPrefix + " " + allBlobs);
                            }
                            future.complete(results);
                        }
                    });
        } catch (Exception e) {
            log.error("Failed to send async list request, keyPrefix: {}, getVersionInfo: {}", keyPrefix, getVersionInfo, e);
            future.completeExceptionally(e);
        }

        return future;
    }

    /**
     * Builds a GET that is ranged and versioned when asked, and returns the open body stream
     * wrapped in S3TierObjectStoreResponse, sized from the object's content length. The caller
     * owns the response and must close it.
     */
    @Override
    protected TierObjectStoreResponse getObject(ObjectStoreMetadata objectMetadata,
                                                ObjectType objectType,
                                                Long byteOffsetStart,
                                                Long byteOffsetEndExclusive,
                                                VersionInformation versionInformation) {
        String key = keyPath(objectMetadata, objectType);
        String fullPath = fullKeyPath(key);
        GetObjectRequest request;

        if (versionInformation != null) {
            request = new GetObjectRequest(bucket, key, versionInformation.getVersionId());
        } else {
            request = new GetObjectRequest(bucket, key);
        }

        // Offsets are half-open [start, end): start 100 and end 200 become setRange(100, 199),
        // which is 100 bytes. A start other than 0 alone reads to the end; a start of 0 or null
        // with no end sends no range and reads the whole object; an end without a start is
        // rejected before any request.
        if (byteOffsetStart != null && byteOffsetEndExclusive != null) {
            // Note that setRange byteOffset values are inclusive - hence, byteOffsetEndExclusive - 1.
            request.setRange(byteOffsetStart, byteOffsetEndExclusive - 1);
        } else if (byteOffsetStart != null && byteOffsetStart != 0) {
            request.setRange(byteOffsetStart);
        } else if (byteOffsetEndExclusive != null) {
            // Thrown outside the try, so it reaches the caller as IllegalStateException rather
            // than as a store exception.
            throw new IllegalStateException(
                    String.format("Cannot specify a byteOffsetEndExclusive=%d without specifying a byteOffsetStart",
                            byteOffsetEndExclusive));
        }

        log.debug("Fetching object from {}, with range {} - {}", fullPath, byteOffsetStart, byteOffsetEndExclusive);

        com.amazonaws.services.s3.model.S3Object object;
        try {
            // On an expired token the credentials are refreshed, but the exception still reaches
            // the catch below, so this fetch fails and a later retry uses the new credentials.
            object = checkExpiredCredentialsExceptionAndTryRefresh(() -> client.getObject(request));
        } catch (Exception e) {
            // Every failure, non-service exceptions included, goes through convertFetchException
            // to be marked retriable or fatal.
            throw convertFetchException(e,
                    fullPath,
                    objectMetadata,
                    objectType,
                    byteOffsetStart,
                    byteOffsetEndExclusive);
        }

        S3ObjectInputStream inputStream = object.getObjectContent();
        return new S3TierObjectStoreResponse(inputStream, autoAbortThresholdBytes,
                object.getObjectMetadata().getContentLength());
    }

    /**
     * With the async client, AsyncResponseTransformer.toBytes reads the whole object or range into
     * memory before the future completes, and the response stream reads from those bytes. Without
     * it, the blocking getObject runs on the calling thread and its result or exception completes
     * the future.
     */
    @Override
    protected CompletableFuture<TierObjectStoreResponse> getObjectAsync(ObjectStoreMetadata objectMetadata,
                                                                        ObjectType objectType,
                                                                        Long byteOffsetStart,
                                                                        Long byteOffsetEndExclusive,
                                                                        VersionInformation versionInformation) {
        final CompletableFuture<TierObjectStoreResponse> future = new CompletableFuture<>();
        try {
            if (asyncClientOpt.isPresent()) {
                final String key = keyPath(objectMetadata, objectType);
                final String fullPath = fullKeyPath(key);
                final software.amazon.awssdk.services.s3.model.GetObjectRequest.Builder requestBuilder =
                        software.amazon.awssdk.services.s3.model.GetObjectRequest.builder()
                        .bucket(bucket)
                        .key(key);

                if (versionInformation != null) {
                    requestBuilder.versionId(versionInformation.getVersionId());
                }

                // Note that range byteOffset values are inclusive - hence, byteOffsetEndExclusive - 1.
                if (byteOffsetStart != null && byteOffsetEndExclusive != null) {
                    // For start 100 and end 200 the header is bytes=100-199; a lone start of 100
                    // gives bytes=100-, which reads to the end.
                    requestBuilder.range(String.format("bytes=%d-%d", byteOffsetStart, byteOffsetEndExclusive - 1));
                } else if (byteOffsetStart != null && byteOffsetStart != 0) {
                    requestBuilder.range(String.format("bytes=%d-", byteOffsetStart));
                } else if (byteOffsetEndExclusive != null) {
                    // This is inside the try, so it surfaces as a failed future rather than a
                    // thrown exception.
                    throw new IllegalStateException("Cannot specify a byteOffsetEndExclusive without specifying a byteOffsetStart");
                }

                log.debug("Fetching object from {}, with range {} - {}", fullPath, byteOffsetStart, byteOffsetEndExclusive);
                asyncClientOpt.get()
                        .getObject(requestBuilder.build(), AsyncResponseTransformer.toBytes())
                        .handle((responseBytes, e) -> {
                            if (e != null) {
                                // CompletionException is unwrapped so that convertFetchException
                                // sees the SDK exception. Only RetryableException and
                                // AmazonClientException count as retriable there, so an
                                // S3Exception from this client falls into the fatal branch.
                                future.completeExceptionally(convertFetchException(
                                        e instanceof CompletionException ? e.getCause() : e,
                                        fullPath,
                                        objectMetadata,
                                        objectType,
                                        byteOffsetStart,
                                        byteOffsetEndExclusive));
                            } else {
                                // The stream size is the length of the buffered bytes, which for a
                                // ranged read is the length of the range.
                                future.complete(new S3TierObjectStoreResponse(responseBytes.asInputStream(), autoAbortThresholdBytes,
                                        responseBytes.asByteArrayUnsafe().length));
                            }
                            return null;
                        });
            } else {
                log.warn("Fallback to getObject because async S3 client isn't created, metadata: {}, type: {}",
                        objectMetadata,
                        objectType);
                // If getObject throws here, the catch below fails the future with that exception.
                future.complete(getObject(objectMetadata, objectType, byteOffsetStart, byteOffsetEndExclusive, versionInformation));
            }
        } catch (Exception e) {
            log.error("Failed to send async fetch request, metadata: {}, type: {}", objectMetadata, objectType, e);
            future.completeExceptionally(e);
        }

        return future;
    }

    /**
     * Client-side and retryable SDK errors become retriable, and anything else, an S3Exception
     * from the async client included, becomes fatal. AmazonClientException also covers
     * AmazonServiceException, so service errors from the blocking client are retriable.
     */
    private RuntimeException convertFetchException(Throwable e,
                                                   String fullPath,
                                                   ObjectStoreMetadata objectMetadata,
                                                   ObjectType objectType,
                                                   Long byteOffsetStart,
                                                   Long byteOffsetEndExclusive) {
        if (e instanceof AmazonClientException || e instanceof RetryableException) {
            return new TierObjectStoreRetriableException(String.format("Failed to fetch object from %s, metadata: %s type: %s range %s-%s",
                    fullPath,
                    objectMetadata,
                    objectType,
                    byteOffsetStart,
                    byteOffsetEndExclusive), e);
        } else {
            return new TierObjectStoreFatalException(String.format("Unknown exception when fetching object from %s, metadata: %s type: %s range %s-%s",
                    fullPath,
                    objectMetadata,
                    objectType,
                    byteOffsetStart,
                    byteOffsetEndExclusive), e);
        }
    }

    /**
     * Reads the whole fragment into a heap buffer. A NoSuchKey error anywhere in the cause chain
     * becomes fatal, and every other failure from fetching or reading becomes retriable.
     */
    @Override
    public ByteBuffer getSnapshot(ObjectStoreMetadata metadata,
                                  FragmentType fragmentType,
                                  int estimatedBufferSize) {
        // A true result from checkGetSnapshotSupported rejects the type before any request is
        // made; this exception is thrown outside the try.
        if (FragmentType.checkGetSnapshotSupported(fragmentType)) {
            throw new IllegalArgumentException(
                "getSnapshot does not support the given fragmentType: " + fragmentType);
        }

        // The try-with-resources closes the response even when reading fails.
        try (TierObjectStoreResponse response = getObjectStoreFragment(metadata, fragmentType)) {
            return ByteBuffer.wrap(response.getInputStream().readAllBytes());
        } catch (Exception e) {
            // The store exceptions built by convertFetchException carry the SDK exception as their
            // cause, so the walk starts at e.getCause(). It stops at null or at an exception that
            // is its own cause, which keeps it from looping forever.
            for (Throwable cause = e.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
                if (cause instanceof AmazonS3Exception &&
                        ERROR_CODE_NO_SUCH_KEY.equals(((AmazonS3Exception) cause).getErrorCode())) {
                    throw new TierObjectStoreFatalException("Snapshot object not found in object store.", cause);
                }
            }
            throw new TierObjectStoreRetriableException("Encountered an exception when fetching snapshot from object " +
                    "store.", e);
        }
    }

    /**
     * Throws synchronously when the async client is missing, but reports an unsupported fragment
     * type as a failed future. On failure a NoSuchKey S3Exception in the cause chain becomes fatal
     * and anything else retriable; both are thrown from exceptionally, so the returned future
     * fails with them wrapped in a CompletionException.
     */
    @Override
    public CompletableFuture<ByteBuffer> getSnapshotAsync(ObjectStoreMetadata metadata,
                                                          FragmentType fragmentType,
                                                          int estimatedBufferSize) {
        checkAsyncClientPresent("getSnapshot");
        if (FragmentType.checkGetSnapshotSupported(fragmentType)) {
            CompletableFuture<ByteBuffer> future = new CompletableFuture<>();
            future.completeExceptionally(new IllegalArgumentException(
                "getSnapshotAsync does not support the given fragmentType: " + fragmentType));
            return future;
        }

        return getObjectStoreFragmentAsync(metadata, fragmentType)
            .thenApply(response -> {
                try {
                    // IOException is wrapped so it can leave the lambda; it then reaches the
                    // handler below and is classified as retriable.
                    return ByteBuffer.wrap(response.getInputStream().readAllBytes());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            })
            .exceptionally(e -> {
                // e is usually a CompletionException, so the walk starts at its cause.
                for (Throwable cause = e.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
                    if (cause instanceof S3Exception &&
                            ERROR_CODE_NO_SUCH_KEY.equals(((S3Exception) cause).awsErrorDetails().errorCode())) {
                        throw new TierObjectStoreFatalException("Snapshot object not found in object store.", cause);
                    }
                }
                throw new TierObjectStoreRetriableException("Encountered an exception when fetching snapshot from object " +
                        "store.", e);
            });
    }

    /**
     * Returns the zeroed opaque data without making any S3 request.
     */
    @Override
    public OpaqueData prepPutSegment() throws TierObjectStoreRetriableException, IOException {
        return OpaqueData.ZEROED;
    }

    @Override
    public String putObject(ObjectStoreMetadata objectMetadata,
                            File file,
                            ObjectType objectType) {
        final Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
        String key = keyPath(objectMetadata, objectType);
        String fullPath = fullKeyPath(key);
        try {
            checkExpiredCredentialsExceptionAndTryRefresh(
                    () -> {
                        // putFile attaches the CRC header only when the checksum store enables
                        // protection for this object type.
                        putFile(key, metadata, file, objectType.toE2EChecksumProtectedObjectType());
                        return null;
                    }
            );
            return key;
        } catch (AmazonClientException e) {
            if (e instanceof AmazonS3Exception) {
                AmazonS3Exception ex = (AmazonS3Exception) e;
                if (ERROR_CODE_BAD_DIGEST.equals(ex.getErrorCode())) {
                    throw new E2EChecksumInvalidException("Checksum mismatch during object store upload", ex);
                }
            }
            throw new TierObjectStoreRetriableException(String.format("Failed to upload object to %s with metadata %s, file %s, type %s",
                    fullPath,
                    objectMetadata,
                    file,
                    objectType), e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException(String.format("Failed to upload object to %s with metadata %s, file %s, type %s",
                    fullPath,
                    objectMetadata,
                    file,
                    objectType), e);
        }
    }

    /**
     * Failures before the request is sent, a missing async client included, fail the future rather
     * than throw. The future gets the key only after the upload succeeds.
     */
    @Override
    public CompletableFuture<String> putObjectAsync(ObjectStoreMetadata objectMetadata, File file, ObjectType objectType) {
        final CompletableFuture<String> future = new CompletableFuture<>();
        try {
            checkAsyncClientPresent("putObject");
            final Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
            final String key = keyPath(objectMetadata, objectType);
            final String fullPath = fullKeyPath(key);

            putFileAsync(key, metadata, file, objectType.toE2EChecksumProtectedObjectType())
                    .thenApply(res -> future.complete(key))
                    .exceptionally(e -> {
                        // The putFileAsync failure arrives here wrapped in a CompletionException,
                        // so its cause is what gets classified.
                        future.completeExceptionally(convertOperationException(e.getCause(), "uploading object", Optional.of(objectMetadata),
                                Optional.of(file), Optional.of(objectType), Optional.of(fullPath), Optional.empty()));
                        return null;
                    });
        } catch (Exception e) {
            log.error("Failed to upload object to file {}, type {}, metadata {}", file, objectType, objectMetadata, e);
            future.completeExceptionally(e);
        }

        return future;
    }

    /**
     * Classifies async failures. An S3Exception with BadDigest means the checksum header did not
     * match; any other S3Exception is fatal; RetryableException is retriable; everything else,
     * including a null cause, is fatal. The optional context values only feed the message and
     * print as null when empty.
     */
    private RuntimeException convertOperationException(Throwable e,
                                                       String action,
                                                       Optional<ObjectStoreMetadata> metadata,
                                                       Optional<File> file,
                                                       Optional<ObjectType> objectType,
                                                       Optional<String> fullPath,
                                                       Optional<ByteBuffer> buffer) {
        RuntimeException exception;
        if (e instanceof S3Exception) {
            S3Exception ex = (S3Exception) e;
            if (ERROR_CODE_BAD_DIGEST.equals(ex.awsErrorDetails().errorCode())) {
                exception = new E2EChecksumInvalidException(String.format("Checksum mismatch when %s", action), ex);
            } else {
                exception = new TierObjectStoreFatalException(String.format("Fatal: Unknown service exception when %s with metadata: %s, " +
                        "file: %s, type: %s, filePath: %s, buffer: %s", action, metadata.orElse(null), file.orElse(null),
                        objectType.orElse(null), fullPath.orElse(null), buffer.orElse(null)), ex);
            }
        } else if (e instanceof RetryableException) {
            exception = new TierObjectStoreRetriableException(String.format("Retryable: Failed %s with metadata: %s, " +
                    "file: %s, type: %s, filePath: %s, buffer: %s", action, metadata.orElse(null), file.orElse(null),
                    objectType.orElse(null), fullPath.orElse(null), buffer.orElse(null)), e);
        } else {
            exception = new TierObjectStoreFatalException(String.format("Fatal: Failed %s with metadata: %s, " +
                    "file: %s, type: %s, filePath: %s, buffer: %s", action, metadata.orElse(null), file.orElse(null),
                    objectType.orElse(null), fullPath.orElse(null), buffer.orElse(null)), e);
        }

        return exception;
    }

    /**
     * Same as putObject but for an in-memory buffer. putBuf always sends a CRC header, and any
     * AmazonClientException, BadDigest included, becomes a retriable error here.
     */
    @Override
    public String putBuffer(ObjectStoreMetadata objectMetadata,
                            ByteBuffer buffer,
                            ObjectType objectType) {
        final Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
        final String key = keyPath(objectMetadata, objectType);
        final String fullPath = fullKeyPath(key);
        try {
            checkExpiredCredentialsExceptionAndTryRefresh(
                    () -> {
                        putBuf(key, metadata, buffer);
                        return null;
                    }
            );
            return key;
        } catch (AmazonClientException e) {
            throw new TierObjectStoreRetriableException(String.format("Failed to upload object to %s with metadata %s, buffer %s, type %s",
                    fullPath,
                    objectMetadata,
                    buffer,
                    objectType), e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException(String.format("Failed to upload object to %s with metadata %s, buffer %s, type %s",
                    fullPath,
                    objectMetadata,
                    buffer,
                    objectType), e);
        }
    }

    /**
     * Async buffer upload that completes with the key after success; setup failures such as a
     * missing async client fail the future.
     */
    @Override
    public CompletableFuture<String> putBufferAsync(ObjectStoreMetadata objectMetadata, ByteBuffer buffer, ObjectType objectType) {
        final CompletableFuture<String> future = new CompletableFuture<>();
        try {
            checkAsyncClientPresent("putBuffer");
            final String key = keyPath(objectMetadata, objectType);
            final Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
            final String fullPath = fullKeyPath(key);
            putBufAsync(key, metadata, buffer)
                    .thenApply(res -> future.complete(key))
                    .exceptionally(e -> {
                        future.completeExceptionally(
                                convertOperationException(e.getCause(), "uploading buffer", Optional.of(objectMetadata), Optional.empty(),
                                        Optional.of(objectType), Optional.of(fullPath), Optional.of(buffer)));
                        return null;
                    });
        } catch (Exception e) {
            log.error("Failed to upload object with metadata {}, buffer {}, type {}", objectMetadata, buffer, objectType);
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Copies an older version of key onto the same key, which makes that version's content the
     * latest again. The blocking copy replaces the metadata with one that carries only the
     * configured SSE algorithm, and adds the KMS key when usesKms holds.
     */
    @Override
    public void restoreObjectByCopy(ObjectMetadata objectMetadata,
                                    String key,
                                    VersionInformation lastLiveVersion) {
        // This runs before the try, so a null lastLiveVersion throws NullPointerException before
        // any request and is not converted.
        String lastLiveVersionId = lastLiveVersion.getVersionId();
        String fullPath = fullKeyPath(key);
        try {
            checkExpiredCredentialsExceptionAndTryRefresh(
                    () -> {
                        CopyObjectRequest request = new CopyObjectRequest(bucket, key, lastLiveVersionId, bucket, key)
                                .withNewObjectMetadata(objectMetadata(null));
                        setKmsParams(request);
                        log.debug("restore object for {}-{}", fullPath, lastLiveVersionId);
                        client.copyObject(request);
                        return null;
                    }
            );
        } catch (AmazonClientException e) {
            throw new TierObjectStoreRetriableException(String.format("Failed to restore object %s (version: %s)", fullPath,
                    lastLiveVersionId), e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException(String.format("Unknown exception when restoring object %s (version: %s)",
                    fullPath, lastLiveVersionId), e);
        }
    }

    /**
     * Here the copy carries user metadata built from objectMetadata, and sets AWS_KMS with the key
     * when usesKms holds. A missing async client throws before the try.
     */
    @Override
    public CompletableFuture<Void> restoreObjectByCopyAsync(ObjectMetadata objectMetadata, String key, VersionInformation lastLiveVersion) {
        checkAsyncClientPresent("restoreObjectByCopy");
        CompletableFuture<Void> future = new CompletableFuture<>();
        try {
            final String lastLiveVersionId = lastLiveVersion.getVersionId();
            final String fullPath = fullKeyPath(key);
            final software.amazon.awssdk.services.s3.model.CopyObjectRequest.Builder requestBuilder =
                    software.amazon.awssdk.services.s3.model.CopyObjectRequest.builder()
                    .sourceBucket(bucket)
                    .sourceKey(key)
                    .sourceVersionId(lastLiveVersionId)
                    .destinationBucket(bucket)
                    .destinationKey(key)
                    .metadata(objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt));
            if (usesKms()) {
                requestBuilder
                        .serverSideEncryption(ServerSideEncryption.AWS_KMS)
                        .ssekmsKeyId(sseCustomerEncryptionKey);
            }

            log.debug("restore object for {}-{}", fullPath, lastLiveVersionId);
            asyncClientOpt.get()
                    .copyObject(requestBuilder.build())
                    .handle((response, e) -> {
                        if (e != null) {
                            future.completeExceptionally(convertOperationException(e.getCause(),
                                    String.format("restore object with version %s", lastLiveVersionId),
                                    Optional.empty(),
                                    Optional.empty(),
                                    Optional.empty(),
                                    Optional.of(fullPath),
                                    Optional.empty()));
                        } else {
                            future.complete(null);
                        }
                        return null;
                    });
        } catch (Exception e) {
            log.error("Failed to send async restore request, metadata: {}, key: {}", objectMetadata, key, e);
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Attaches the KMS key to a blocking copy only when usesKms holds; the SSE algorithm travels
     * in the new object metadata instead.
     */
    private void setKmsParams(CopyObjectRequest request) {
        if (usesKms()) {
            request.setSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(sseCustomerEncryptionKey));
        }
    }

    /**
     * Uploads every object of a segment in a fixed order: segment, offset index, timestamp index,
     * producer state, transaction index, epoch state. All of them run inside one
     * checkExpiredCredentialsExceptionAndTryRefresh call, so a failure midway leaves the earlier
     * objects uploaded and a retry sends all of them again. Checksum cleanup runs only after every
     * upload has succeeded.
     */
    @Override
    public void putSegment(TierSegmentUpload<?> tierSegmentUpload) {
        Map<String, String> metadata = tierSegmentUpload.objectMetadata().objectMetadata(clusterIdOpt, brokerIdOpt);
        try {
            checkExpiredCredentialsExceptionAndTryRefresh(
                    () -> {
                        // With a throttler, file bodies are read through ThrottledFileInputStream;
                        // the transaction index and epoch state buffers below go through putBuf
                        // without throttling.
                        if (tierSegmentUpload.throttlerOpt().isPresent()) {
                            Throttler throttler = tierSegmentUpload.throttlerOpt().get();
                            putFileWithThrottling(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT), metadata,
                                    tierSegmentUpload.segment(), E2EChecksumProtectedObjectType.SEGMENT, throttler);
                            putFileWithThrottling(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.OFFSET_INDEX), metadata,
                                    tierSegmentUpload.offsetIdx(), E2EChecksumProtectedObjectType.OFFSET_INDEX, throttler);
                            putFileWithThrottling(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.TIMESTAMP_INDEX), metadata,
                                    tierSegmentUpload.timestampIdx(), E2EChecksumProtectedObjectType.TIMESTAMP_INDEX, throttler);
                            if (tierSegmentUpload.producerStateSnapshotOpt().isPresent()
                                    && tierSegmentUpload.producerStateSnapshotOpt().get() instanceof File) {
                                putFileWithThrottling(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.PRODUCER_STATE), metadata,
                                        (File) tierSegmentUpload.producerStateSnapshotOpt().get(), E2EChecksumProtectedObjectType.PRODUCER_STATE, throttler);
                            }
                        } else {
                            putFile(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT), metadata, tierSegmentUpload.segment(), E2EChecksumProtectedObjectType.SEGMENT);
                            putFile(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.OFFSET_INDEX), metadata, tierSegmentUpload.offsetIdx(), E2EChecksumProtectedObjectType.OFFSET_INDEX);
                            putFile(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.TIMESTAMP_INDEX), metadata, tierSegmentUpload.timestampIdx(), E2EChecksumProtectedObjectType.TIMESTAMP_INDEX);
                            if (tierSegmentUpload.producerStateSnapshotOpt().isPresent()) {
                                // Producer state may be a File or a ByteBuffer, and each kind uses
                                // its own upload path; any other type is skipped.
                                Object producerState = tierSegmentUpload.producerStateSnapshotOpt().get();
                                if (producerState instanceof File) {
                                    putFile(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.PRODUCER_STATE), metadata, (File) producerState,
                                            E2EChecksumProtectedObjectType.PRODUCER_STATE);
                                } else if (producerState instanceof ByteBuffer) {
                                    putBuf(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.PRODUCER_STATE), metadata, (ByteBuffer) producerState);
                                }
                            }
                        }
                        tierSegmentUpload.txnIdxOpt().ifPresent(abortedTxnsBuf -> {
                            putBuf(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.TRANSACTION_INDEX), metadata, abortedTxnsBuf);
                        });
                        tierSegmentUpload.epochStateOpt().ifPresent(buf -> {
                            putBuf(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.EPOCH_STATE), metadata, buf);
                        });
                        return null;
                    }
            );
            // Runs only when the checksum store exists and all uploads returned without throwing.
            checksumStoreOpt.ifPresent(tierSegmentUpload::postPutSegmentCleanup);
        } catch (AmazonClientException e) {
            if (e instanceof AmazonS3Exception) {
                AmazonS3Exception ex = (AmazonS3Exception) e;
                // BadDigest means S3 rejected one of the CRC headers; the segment's metadata is
                // put into the checksum exception.
                if (ERROR_CODE_BAD_DIGEST.equals(ex.getErrorCode())) {
                    throw new E2EChecksumInvalidException(tierSegmentUpload.objectMetadata(), ex);
                }
            }
            throw new TierObjectStoreRetriableException("Failed to upload segment: " + tierSegmentUpload.objectMetadata(), e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException("Unknown exception when uploading segment: " + tierSegmentUpload.objectMetadata(), e);
        }
    }

    /**
     * Sends all uploads without waiting between them and completes when all have succeeded; a
     * failure of any one is classified through convertOperationException. The async-client check
     * sits before the try, so a missing client throws to the caller.
     */
    @Override
    public CompletableFuture<Void> putSegmentAsync(TierSegmentUpload<?> tierSegmentUpload) {
        checkAsyncClientPresent("putSegment");
        CompletableFuture<Void> future = new CompletableFuture<>();
        try {
            // This one metadata map is handed to every upload: putFileAsync and
            // putFileWithThrottlingAsync set or remove the CRC header in it in place, while
            // putBufAsync works on a copy.
            Map<String, String> metadata = tierSegmentUpload.objectMetadata().objectMetadata(clusterIdOpt, brokerIdOpt);

            List<CompletableFuture<PutObjectResponse>> pendingFutures = new ArrayList<>();
            pendingFutures.add(putAsync(
                    keyPath(tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT),
                    metadata,
                    tierSegmentUpload.segment(),
                    E2EChecksumProtectedObjectType.SEGMENT,
                    tierSegmentUpload.throttlerOpt()));

            pendingFutures.add(putAsync(
                    keyPath(tierSegmentUpload.objectMetadata(), ObjectType.OFFSET_INDEX),
                    metadata,
                    tierSegmentUpload.offsetIdx(),
                    E2EChecksumProtectedObjectType.OFFSET_INDEX,
                    tierSegmentUpload.throttlerOpt()));

            pendingFutures.add(putAsync(
                    keyPath(tierSegmentUpload.objectMetadata(), ObjectType.TIMESTAMP_INDEX),
                    metadata,
                    tierSegmentUpload.timestampIdx(),
                    E2EChecksumProtectedObjectType.TIMESTAMP_INDEX,
                    tierSegmentUpload.throttlerOpt()));

            if (tierSegmentUpload.producerStateSnapshotOpt().isPresent()) {
                pendingFutures.add(putAsync(
                        keyPath(tierSegmentUpload.objectMetadata(), ObjectType.PRODUCER_STATE),
                        metadata,
                        tierSegmentUpload.producerStateSnapshotOpt().get(),
                        E2EChecksumProtectedObjectType.PRODUCER_STATE,
                        tierSegmentUpload.throttlerOpt()));
            }

            tierSegmentUpload.txnIdxOpt().ifPresent(abortedTxnsBuf -> {
                pendingFutures.add(putBufAsync(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.TRANSACTION_INDEX), metadata, abortedTxnsBuf));
            });

            tierSegmentUpload.epochStateOpt().ifPresent(buf -> {
                pendingFutures.add(putBufAsync(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.EPOCH_STATE), metadata, buf));
            });

            // Cleanup runs only when every future succeeds; on any failure it is skipped.
            CompletableFuture.allOf(pendingFutures.toArray(new CompletableFuture[0]))
                    .thenApply(res -> {
                        checksumStoreOpt.ifPresent(tierSegmentUpload::postPutSegmentCleanup);
                        future.complete(null);
                        return null;
                    })
                    .exceptionally(e -> {
                        // e is a CompletionException from allOf, and its cause is the failed
                        // upload's exception.
                        future.completeExceptionally(convertOperationException(e.getCause(), "uploading segment", Optional.of(tierSegmentUpload.objectMetadata()),
                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty()));
                        return null;
                    });
        } catch (Exception e) {
            future.completeExceptionally(new TierObjectStoreFatalException("Unknown exception when uploading segment: " + tierSegmentUpload.objectMetadata(), e));
        }
        return future;
    }

    /**
     * Picks the upload path from its arguments. With a throttler the data is cast to File and read
     * through a throttled stream; without one, a File is uploaded directly and anything else is
     * cast to ByteBuffer.
     */
    private <T> CompletableFuture<PutObjectResponse> putAsync(String key,
                                                              Map<String, String> metadata,
                                                              T data,
                                                              E2EChecksumProtectedObjectType objectType,
                                                              Optional<Throttler> throttler) {
        if (throttler.isPresent()) {
            return putFileWithThrottlingAsync(key, metadata, (File) data, objectType, throttler.get());
        } else if (data instanceof File) {
            return putFileAsync(key, metadata, (File)data, objectType);
        } else {
            return putBufAsync(key, metadata, (ByteBuffer)data);
        }
    }

    /**
     * Runs func once and never retries it. Success, or any AmazonS3Exception other than
     * ExpiredToken, resets the refresh counter, while ExpiredToken triggers tryRefreshCredentials.
     * In every error case the original exception is rethrown so the caller's own catch blocks
     * classify it; non-S3 exceptions pass through and leave the counter unchanged.
     */
    private <T> T checkExpiredCredentialsExceptionAndTryRefresh(Callable<T> func) throws Exception {
        try {
            T result = func.call();
            credentialsRefreshRetries.set(0);
            return result;
        } catch (AmazonS3Exception ex) {
            if (ERROR_CODE_EXPIRED_TOKEN.equals(ex.getErrorCode())) {
                tryRefreshCredentials(ex);
            } else {
                credentialsRefreshRetries.set(0);
            }
            throw ex;
        }
    }

    /**
     * getAndIncrement returns the count before this error, so the first five consecutive expired
     * tokens, counts 0 to 4, refresh, and the sixth (count 5) and later ones skip until a
     * successful call resets the counter. A failing refresh is logged and swallowed, so the caller
     * still sees the original expired-token error.
     */
    private void tryRefreshCredentials(AmazonS3Exception ex) {
        try {
            int numRetries = credentialsRefreshRetries.getAndIncrement();
            if (numRetries >= DEFAULT_S3_MAX_CREDENTIAL_REFRESH_RETRIES) {
                log.warn("Hit maximum number of consecutive credential refresh attempts without seeing a successful " +
                        "request, skipping refresh attempt.");
                return;
            }
            credentialsProvider.ifPresent(provider -> {
                log.info("S3 credentials expired; attempting a credentials provider refresh.", ex);
                provider.refresh();
            });
        } catch (Exception refreshException) {
            log.error("Received exception while attempting to refresh S3 credentials.", refreshException);
        }
    }

    /**
     * Deletes all objects of one segment in a single DeleteObjects request, with keys from
     * keysForSegment and no version ids.
     */
    @Override
    public void deleteSegment(ObjectMetadata objectMetadata) {
        List<DeleteObjectsRequest.KeyVersion> keys = keysForSegment(objectMetadata);
        DeleteObjectsRequest request = new DeleteObjectsRequest(bucket).withKeys(keys);
        try {
            checkExpiredCredentialsExceptionAndTryRefresh(() -> client.deleteObjects(request));
        } catch (AmazonClientException e) {
            throw new TierObjectStoreRetriableException("Failed to delete segment: " + objectMetadata, e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException("Unknown exception when deleting segment: " + objectMetadata, e);
        }
    }

    /**
     * Builds the same key list through keysForSegmentV2 and sends one async DeleteObjects. The
     * async-client check comes before the try, so a missing client throws; other setup failures
     * become a fatal failed future.
     */
    @Override
    public CompletableFuture<Void> deleteSegmentAsync(ObjectMetadata objectMetadata) {
        checkAsyncClientPresent("deleteSegment");
        final CompletableFuture<Void> future = new CompletableFuture<>();
        try {
            List<ObjectIdentifier> keys = keysForSegmentV2(objectMetadata);
            final software.amazon.awssdk.services.s3.model.DeleteObjectsRequest request =
                    software.amazon.awssdk.services.s3.model.DeleteObjectsRequest.builder()
                    .bucket(bucket)
                    .delete(Delete.builder()
                            .objects(keys)
                            .build())
                    .build();
            asyncClientOpt.get()
                    .deleteObjects(request)
                    .handle((response, exception) -> {
                        if (exception == null) {
                            future.complete(null);
                        } else {
                            Throwable e = exception.getCause();
                            future.completeExceptionally(convertOperationException(e, "deleting segment",
                                    Optional.of(objectMetadata), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty()));
                        }
                        return null;
                    });
        } catch (Exception e) {
            future.completeExceptionally(
                    new TierObjectStoreFatalException("Unknown exception when deleting segment: " + objectMetadata, e));
        }
        return future;
    }

    /**
     * Reads the object's metadata with a HEAD request, and on success fills in exist and size. A
     * 404 service error means absent, other service and client errors are retriable, and anything
     * else is fatal.
     */
    @Override
    public TierObjectAttribute objectExists(ObjectStoreMetadata objectMetadata, ObjectType objectType) throws TierObjectStoreRetriableException {
        // The lambda returns null, so it reports through this holder instead.
        TierObjectAttribute result = new TierObjectAttribute(false);
        try {
            checkExpiredCredentialsExceptionAndTryRefresh(() -> {
                    String key = keyPath(objectMetadata, objectType);
                    com.amazonaws.services.s3.model.ObjectMetadata metadata = client.getObjectMetadata(bucket, key);
                    log.trace("objectExists at s3://{}/{} with metadata {}", bucket, key, metadata);
                    result.exist = true;
                    result.size = metadata.getContentLength();
                    return null;
            });
        } catch (AmazonServiceException e) {
            if (e.getStatusCode() == 404) {
                result.exist = false;
            } else {
                throw new TierObjectStoreRetriableException(
                        "Failed to check object existence: " + objectMetadata + " type: " + objectType, e);
            }
        } catch (AmazonClientException e) {
            throw new TierObjectStoreRetriableException(
                    "Failed to check object existence: " + objectMetadata + " type: " + objectType, e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException(
                    "Unknown exception when checking object existence: " + objectMetadata + " type: " + objectType, e);
        }
        return result;
    }

    /**
     * Calls GetObjectAttributes and asks only for the size. A NoSuchKeyException, or any service
     * error with status 404, gives a non-existing attribute; other service errors and retryable
     * errors are retriable; the rest are fatal. Without the async client it falls back to the
     * blocking objectExists on the calling thread.
     */
    @Override
    public CompletableFuture<TierObjectAttribute> objectExistsAsync(ObjectStoreMetadata objectMetadata, ObjectType objectType) {
        CompletableFuture<TierObjectAttribute> future = new CompletableFuture<>();
        try {
            if (asyncClientOpt.isPresent()) {
                final String key = keyPath(objectMetadata, objectType);
                final GetObjectAttributesRequest.Builder requestBuilder = GetObjectAttributesRequest.builder()
                        .bucket(bucket)
                        .key(key)
                        .objectAttributes(ObjectAttributes.OBJECT_SIZE);
                asyncClientOpt.get()
                        .getObjectAttributes(requestBuilder.build())
                        .handle((attributes, exception) -> {
                            if (exception != null) {
                                Throwable e = exception instanceof CompletionException ? exception.getCause() : exception;
                                // NoSuchKeyException is itself a service exception; checking it
                                // first makes a missing key count as absent whatever its status
                                // code.
                                if (e instanceof NoSuchKeyException) {
                                    future.complete(new TierObjectAttribute(false));
                                } else if (e instanceof AwsServiceException) {
                                    if (((AwsServiceException) e).statusCode() == 404) {
                                        future.complete(new TierObjectAttribute(false));
                                    } else {
                                        future.completeExceptionally(new TierObjectStoreRetriableException(
                                                "Failed to check object existence: " + objectMetadata + " type: " + objectType, e));
                                    }
                                } else if (e instanceof RetryableException) {
                                    future.completeExceptionally(new TierObjectStoreRetriableException(
                                            "Failed to check object existence: " + objectMetadata + " type: " + objectType, e));
                                } else {
                                    future.completeExceptionally(new TierObjectStoreFatalException(
                                            "Unknown exception when checking object existence: " + objectMetadata + " type: " + objectType, e));
                                }
                            } else {
                                log.trace("objectExists (async) at s3://{}/{} with metadata {}", bucket, key, attributes);
                                future.complete(new TierObjectAttribute(true, attributes.objectSize()));
                            }
                            return null;
                        });
            } else {
                log.warn("Fallback to objectExists because async S3 client isn't created, metadata: {}, type: {}",
                        objectMetadata,
                        objectType);
                future.complete(objectExists(objectMetadata, objectType));
            }
        } catch (Exception e) {
            log.error("Failed to send objectExistsAsync request, metadata: {}, type: {}", objectMetadata, objectType, e);
            future.completeExceptionally(e);
        }

        return future;
    }

    /**
     * Deletes the given keys, each with a version id when one is set, in sequential DeleteObjects
     * calls of at most 1000 keys. For 2500 keys the calls carry 1000, 1000 and 500; a failure in
     * one batch throws and stops the later ones. An empty list makes no call.
     */
    @Override
    public void deleteVersions(List<TierObjectStore.KeyAndVersion> keys) {
        List<DeleteObjectsRequest.KeyVersion> s3Keys = new ArrayList<>();
        for (TierObjectStore.KeyAndVersion key : keys) {
            DeleteObjectsRequest.KeyVersion keyVersion;
            // With no version id, only the key is named in the delete.
            if (key.versionId() == null) {
                keyVersion = new DeleteObjectsRequest.KeyVersion(key.key());
            } else {
                keyVersion = new DeleteObjectsRequest.KeyVersion(key.key(), key.versionId());
            }
            log.debug("Deleting object {} {}", keyVersion.getKey(), keyVersion.getVersion());
            s3Keys.add(keyVersion);
            if (s3Keys.size() >= DEFAULT_S3_DELETE_BATCH_SIZE) {
                makeDeleteObjectsCall(s3Keys);
                // The list is reused for the next batch once the blocking call has returned.
                s3Keys.clear();
            }
        }
        // Sends the last, partial batch; for 2500 keys this carries the final 500.
        if (!s3Keys.isEmpty())
            makeDeleteObjectsCall(s3Keys);
    }

    /**
     * Batches keys as deleteVersions does, but sends every batch without waiting and completes
     * once all have finished. A failed batch fails the future with allOf's exception, whose cause
     * is the converted store exception; batches already sent are not stopped.
     */
    @Override
    public CompletableFuture<Void> deleteVersionsAsync(List<TierObjectStore.KeyAndVersion> keys) {
        // The check comes before the try, so a missing async client throws to the caller.
        checkAsyncClientPresent("deleteVersions");
        CompletableFuture<Void> future = new CompletableFuture<>();
        try {
            List<ObjectIdentifier> s3Keys = new ArrayList<>();
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (TierObjectStore.KeyAndVersion key : keys) {
                ObjectIdentifier keyVersion;
                if (key.versionId() == null) {
                    keyVersion = ObjectIdentifier.builder().key(key.key()).build();
                } else {
                    keyVersion = ObjectIdentifier.builder().key(key.key()).versionId(key.versionId()).build();
                }
                log.debug("Deleting object {} {}", keyVersion.key(), keyVersion.versionId());
                s3Keys.add(keyVersion);
                if (s3Keys.size() >= DEFAULT_S3_DELETE_BATCH_SIZE) {
                    futures.add(makeDeleteObjectsCallAsync(s3Keys));
                    s3Keys.clear();
                }
            }
            if (!s3Keys.isEmpty()) {
                futures.add(makeDeleteObjectsCallAsync(s3Keys));
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                    .whenComplete((response, e) -> {
                        if (e != null) {
                            future.completeExceptionally(e);
                        } else {
                            future.complete(null);
                        }
                    });
        } catch (Exception e) {
            log.error("Failed to send async delete request, keys: {}", keys, e);
            future.completeExceptionally(e);
        }

        return future;
    }

    /**
     * Sends one DeleteObjects batch and maps its errors. Partial failures arrive as
     * MultiObjectDeleteException, whose per-key errors are logged before a retriable exception is
     * thrown; that catch must stay ahead of SdkClientException, which it extends.
     */
    private void makeDeleteObjectsCall(List<DeleteObjectsRequest.KeyVersion> s3Keys) {
        final DeleteObjectsRequest request =
                new DeleteObjectsRequest(bucket).withKeys(s3Keys);
        try {
            checkExpiredCredentialsExceptionAndTryRefresh(() -> {
                log.debug("Sending a batch delete request");
                return client.deleteObjects(request);
            });
        } catch (MultiObjectDeleteException e) {
            // One or more errors while deleting this list.
            log.error("S3 reported errors while deleting the following versioned objects:");
            e.getErrors().forEach(
                    err -> log.error("Blob Key: " + err.getKey()
                                     + " Blob VersionId: " + err.getVersionId()
                                     + " Error Code: " + err.getCode()
                                     + " Error Message: " + err.getMessage())
            );
            throw new TierObjectStoreRetriableException("Failed to delete " + e.getErrors().size() + " versioned objects", e);
        } catch (SdkClientException e) {
            // Client could not be reached while deleting this list.
            log.error(Arrays.toString(e.getStackTrace()));
            throw new TierObjectStoreRetriableException("Failed to delete versioned objects", e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException("Unknown exception when deleting versioned objects", e);
        }
    }

    /**
     * Throwing from handle fails the returned future with the converted exception wrapped in a
     * CompletionException, and success completes it with null. The failure's cause is what gets
     * classified.
     */
    private CompletableFuture<Void> makeDeleteObjectsCallAsync(List<ObjectIdentifier> s3Keys) {
        final software.amazon.awssdk.services.s3.model.DeleteObjectsRequest request =
                software.amazon.awssdk.services.s3.model.DeleteObjectsRequest.builder()
                        .bucket(bucket)
                        .delete(Delete.builder().objects(s3Keys).build())
                        .build();
        log.debug("Sending a batch delete request");
        return asyncClientOpt.get().deleteObjects(request)
                .handle((response, e) -> {
                    if (e != null) {
                        throw convertOperationException(e.getCause(), "delete versioned object", Optional.empty(),
                                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
                    }
                    return null;
                });
    }

    /**
     * Shuts down the blocking client, then closes the async client and the upload executor if they
     * exist. The executor is shut down without waiting for its tasks to finish.
     */
    @Override
    public void close() {
        client.shutdown();
        asyncClientOpt.ifPresent(c -> c.close());
        executorOpt.ifPresent(e -> e.shutdown());
    }

    /**
     * The object key inside the bucket, built with the store prefix; every request uses this as
     * its S3 key.
     */
    private String keyPath(ObjectStoreMetadata objectMetadata, ObjectType type) {
        return TierObjectStoreUtils.keyPath(prefix, objectMetadata, type);
    }

    private String fullKeyPath(String key) {
        return "s3://" + bucket  + "/" + key;
    }

    /**
     * Builds metadata for the blocking client: the SSE algorithm when one is configured, and the
     * user metadata when a map is given. A null map leaves user metadata unset, which is how
     * restoreObjectByCopy calls it.
     */
    private com.amazonaws.services.s3.model.ObjectMetadata objectMetadata(
        Map<String, String> userMetadata) {
        com.amazonaws.services.s3.model.ObjectMetadata metadata =
        new com.amazonaws.services.s3.model.ObjectMetadata();
        if (sseAlgorithm != null) {
            metadata.setSSEAlgorithm(sseAlgorithm);
        }
        if (userMetadata != null) {
            metadata.setUserMetadata(userMetadata);
        }
        return metadata;
    }

    /**
     * KMS is set first and then replaced by the configured algorithm string when one is set, so
     * the later call decides the serverSideEncryption value while the KMS key id stays.
     */
    private void setSseAlgorithmAndKmsParamsV2(PutObjectRequest.Builder requestBuilder) {
        if (usesKms()) {
            requestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS)
                    .ssekmsKeyId(sseCustomerEncryptionKey);
        }
        if (sseAlgorithm != null) {
            requestBuilder.serverSideEncryption(sseAlgorithm);
        }
    }

    /**
     * Throws a fatal store exception instead of letting asyncClientOpt.get() fail with
     * NoSuchElementException.
     */
    private void checkAsyncClientPresent(String requestType) {
        if (!asyncClientOpt.isPresent()) {
            throw new TierObjectStoreFatalException(
                    String.format("Failed to send async %s request because async S3 client isn't created", requestType));
        }
    }

    /**
     * Adds the KMS key to a blocking put only when usesKms holds; the algorithm itself comes from
     * the object metadata.
     */
    private void setKmsParams(com.amazonaws.services.s3.model.PutObjectRequest request) {
        if (usesKms()) {
            request.setSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(sseCustomerEncryptionKey));
        }
    }

    /**
     * Blocking file upload in which the SDK reads the file itself. The CRC header, when there is
     * one, goes on the object metadata, and the KMS key is attached when usesKms holds. Errors
     * propagate to the caller's catch blocks.
     */
    private void putFile(String key, Map<String, String> metadata, File file, E2EChecksumProtectedObjectType objectType) {
        final com.amazonaws.services.s3.model.ObjectMetadata s3ObjMetadata = objectMetadata(metadata);
        Optional<String> crc = getCrcAndSetHeader(objectType, file, metadata, s3ObjMetadata);
        final com.amazonaws.services.s3.model.PutObjectRequest request =
                new com.amazonaws.services.s3.model.PutObjectRequest(bucket, key, file).withMetadata(s3ObjMetadata);
        setKmsParams(request);
        if (crc.isPresent()) {
            log.debug("Uploading object to s3://{}/{} with crc {}", bucket, key, crc.get());
        } else {
            log.debug("Uploading object to s3://{}/{}", bucket, key);
        }
        client.putObject(request);
    }

    /**
     * Async file upload through AsyncRequestBody.fromFile. On failure the returned future fails
     * with the cause of the SDK future's failure, and setup failures fail it directly.
     */
    private CompletableFuture<PutObjectResponse> putFileAsync(String key, Map<String, String> metadata, File file, E2EChecksumProtectedObjectType objectType) {
        final CompletableFuture<PutObjectResponse> future = new CompletableFuture<>();
        try {
            checkAsyncClientPresent("putFile");

            // Sets or removes the CRC header in metadata before the map goes into the request, so
            // the map must be mutable.
            final Optional<String> crc = getCrcAndSetHeaderV2(objectType, file, metadata);
            final PutObjectRequest.Builder putRequestBuilder = PutObjectRequest.builder()
                    .bucket(bucket)
                    .key(key)
                    .metadata(metadata);
            setSseAlgorithmAndKmsParamsV2(putRequestBuilder);
            log.debug("Uploading object to s3://{}/{} with crc {}", bucket, key, crc.orElse(null));
            asyncClientOpt.get()
                    .putObject(putRequestBuilder.build(), AsyncRequestBody.fromFile(file))
                    .handle((response, e) -> {
                        if (e != null) {
                            future.completeExceptionally(e.getCause());
                        } else {
                            future.complete(response);
                        }
                        return null;
                    });
        } catch (Exception e) {
            log.error("Failed to send putFileAsync request, key: {}, metadata: {}, type: {}, file: {}", key, metadata, objectType, file.getPath());
            future.completeExceptionally(e);
        }

        return future;
    }

    /**
     * Blocking upload through a throttled stream. The content length is set from the file because
     * a stream does not tell the SDK its size, and the stream is closed when putObject returns or
     * throws.
     */
    private void putFileWithThrottling(String key,
                                       Map<String, String> metadata,
                                       File file,
                                       E2EChecksumProtectedObjectType objectType,
                                       Throttler throttler)
            throws IOException
    {
        final com.amazonaws.services.s3.model.ObjectMetadata s3Metadata = objectMetadata(metadata);
        Optional<String> crc = getCrcAndSetHeader(objectType, file, metadata, s3Metadata);
        try (ThrottledFileInputStream fileInputStream = new ThrottledFileInputStream(file, throttler)) {
            s3Metadata.setContentLength(file.length());
            com.amazonaws.services.s3.model.PutObjectRequest request =
                    new com.amazonaws.services.s3.model.PutObjectRequest(bucket, key, fileInputStream, s3Metadata);
            setKmsParams(request);
            if (crc.isPresent()) {
                log.debug("Uploading object to s3 with throttling://{}/{} with crc {}", bucket, key, crc.get());
            } else {
                log.debug("Uploading object to s3 with throttling://{}/{}", bucket, key);
            }
            client.putObject(request);
        }
    }

    /**
     * Lazily creates one single-thread executor under the instance lock, so concurrent first calls
     * get the same executor. Every throttled async upload reads its stream on this one thread.
     */
    private synchronized Optional<ExecutorService> getExecutor() {
        // We create the executor only when it's needed.
        if (!executorOpt.isPresent()) {
            executorOpt = Optional.of(Executors.newSingleThreadExecutor());
        }
        return executorOpt;
    }

    /**
     * Async upload that reads the file through a throttled stream on the shared executor. The
     * async-client check and the CRC work happen before the try, so their failures throw to the
     * caller instead of failing the future.
     */
    private CompletableFuture<PutObjectResponse> putFileWithThrottlingAsync(String key,
                                                                            Map<String, String> metadata,
                                                                            File file,
                                                                            E2EChecksumProtectedObjectType objectType,
                                                                            Throttler throttler) {
        checkAsyncClientPresent("putFileWithThrottling");

        final CompletableFuture<PutObjectResponse> future = new CompletableFuture<>();
        final Optional<String> crc = getCrcAndSetHeaderV2(objectType, file, metadata);
        final PutObjectRequest.Builder putRequestBuilder = PutObjectRequest.builder()
                .bucket(bucket)
                .key(key)
                .metadata(metadata);
        setSseAlgorithmAndKmsParamsV2(putRequestBuilder);

        try {
            ThrottledFileInputStream fileInputStream = new ThrottledFileInputStream(file, throttler);
            try {
                log.debug("Uploading object to s3 with throttling://{}/{} with crc {}", bucket, key, crc.orElse(null));
                asyncClientOpt.get()
                        .putObject(putRequestBuilder.build(),
                                AsyncRequestBody.fromInputStream(fileInputStream, file.length(), getExecutor().get()))
                        .handle((response, e) -> {
                            // The body is read asynchronously, so the stream is closed only once the upload is done.
                            Utils.closeQuietly(fileInputStream, "throttled upload stream");
                            if (e != null) {
                                future.completeExceptionally(e.getCause());
                            } else {
                                future.complete(response);
                            }
                            return null;
                        });
            } catch (Exception e) {
                // If sending fails before the request is accepted, the stream is closed here, and
                // the outer catch turns the error into a failed future.
                Utils.closeQuietly(fileInputStream, "throttled upload stream");
                throw e;
            }
        } catch (Exception e) {
            future.completeExceptionally(e);
        }

        return future;
    }

    // Returns empty if there is no checksum store or checksum protection is disabled for the object type.
    private Optional<String> getCrc(E2EChecksumProtectedObjectType objectType, File file, Map<String, String> metadata) {
        if (!checksumStoreOpt.isPresent()) {
            return Optional.empty();
        }

        E2EChecksumStore checksumStore = checksumStoreOpt.get();
        Optional<String> crc = Optional.empty();
        // Some object types hash the file at this point; the others take the CRC that the checksum
        // store holds for this file and metadata.
        if (checksumStore.checksumProtectionEnabled(objectType)) {
            if (objectType.shouldCalculateBeforeUpload()) {
                crc = E2EChecksumUtils.compute32BitBase64Crc32c(file);
            } else {
                crc = E2EChecksumUtils.getBase64CrcFromStore(checksumStore, file, metadata);
            }
        }
        return crc;
    }

    // Sets the CRC header on the v1 client's object metadata.
    private Optional<String> getCrcAndSetHeader(E2EChecksumProtectedObjectType objectType, File file, Map<String, String> metadata,
                                                com.amazonaws.services.s3.model.ObjectMetadata s3ObjMetadata) {
        final Optional<String> crc = getCrc(objectType, file, metadata);
        crc.ifPresent(s -> s3ObjMetadata.setHeader(CRC32C_HEADER, s));
        return crc;
    }

    // Sets or clears the CRC header in the metadata map used by the v2 client.
    private Optional<String> getCrcAndSetHeaderV2(E2EChecksumProtectedObjectType objectType, File file, Map<String, String> metadata) {
        final Optional<String> crc = getCrc(objectType, file, metadata);
        if (crc.isPresent()) {
            metadata.put(CRC32C_HEADER, crc.get());
        } else {
            metadata.remove(CRC32C_HEADER);
        }
        return crc;
    }

    /**
     * Blocking upload of the bytes between position and limit; for example, position 10 and limit
     * 110 send 100 bytes. A CRC header is always computed from the buffer, whatever the checksum
     * store says. The body is read from a duplicate, so the upload does not move the caller's
     * position.
     */
    public void putBuf(String key, Map<String, String> userMetadata, ByteBuffer buf) {
        com.amazonaws.services.s3.model.ObjectMetadata s3Metadata = objectMetadata(userMetadata);
        s3Metadata.setContentLength(buf.limit() - buf.position());
        s3Metadata.setHeader(CRC32C_HEADER, E2EChecksumUtils.compute32BitBase64Crc32c(buf));
        com.amazonaws.services.s3.model.PutObjectRequest request = new com.amazonaws.services.s3.model.PutObjectRequest(bucket,
                key,
                new ByteBufferInputStream(buf.duplicate()),
                s3Metadata);
        setKmsParams(request);
        log.debug("Uploading buffer to s3://{}/{}", bucket, key);
        client.putObject(request);
    }

    /**
     * Async buffer upload. The CRC is computed from the buffer and written into a copy of
     * userMetadata, so the caller's map is unchanged, and fromRemainingByteBuffer sends the bytes
     * between position and limit of a duplicate. A missing async client throws rather than failing
     * the future.
     */
    public CompletableFuture<PutObjectResponse> putBufAsync(String key, Map<String, String> userMetadata, ByteBuffer buf) {
        checkAsyncClientPresent("putBuf");
        final CompletableFuture<PutObjectResponse> future = new CompletableFuture<>();
        final Map<String, String> metadata = new HashMap<>(userMetadata);
        // overwrite the existing CRC
        metadata.put(CRC32C_HEADER, E2EChecksumUtils.compute32BitBase64Crc32c(buf));
        final PutObjectRequest.Builder putRequestBuilder = PutObjectRequest.builder()
                .bucket(bucket)
                .key(key)
                .metadata(metadata);
        setSseAlgorithmAndKmsParamsV2(putRequestBuilder);

        log.debug("Uploading buffer to s3://{}/{}", bucket, key);
        asyncClientOpt.get()
                .putObject(putRequestBuilder.build(), AsyncRequestBody.fromRemainingByteBuffer(buf.duplicate()))
                .handle((response, e) -> {
                    if (e != null) {
                        future.completeExceptionally(e.getCause());
                    } else {
                        future.complete(response);
                    }
                    return null;
                });
        return future;
    }

    /**
     * KMS is used only when a key is configured and the algorithm is exactly aws:kms; for example,
     * algorithm AES256 with a key set gives false.
     */
    private boolean usesKms() {
        return (sseCustomerEncryptionKey != null) && (sseAlgorithm.equals("aws:kms"));
    }

    /**
     * A combined object needs just one delete, of the SEGMENT_WITH_METADATA key. Otherwise every
     * per-segment type is deleted, except that the transaction index, epoch state and producer
     * state keys are added only when the metadata says they exist.
     */
    private List<DeleteObjectsRequest.KeyVersion> keysForSegment(ObjectMetadata objectMetadata) {
        if (objectMetadata.isCombinedObject(prefix)) {
            return Collections.singletonList(
                    new DeleteObjectsRequest.KeyVersion(
                            keyPath(objectMetadata, ObjectType.SEGMENT_WITH_METADATA)));
        } else {
            List<DeleteObjectsRequest.KeyVersion> keys = new ArrayList<>();
            for (ObjectType objectType: TierObjectStore.getObjectTypesPerSegment()) {
                switch (objectType) {
                    case TRANSACTION_INDEX:
                        if (objectMetadata.hasAbortedTxns())
                            keys.add(new DeleteObjectsRequest.KeyVersion(keyPath(objectMetadata, objectType)));
                        break;

                    case EPOCH_STATE:
                        if (objectMetadata.hasEpochState())
                            keys.add(new DeleteObjectsRequest.KeyVersion(keyPath(objectMetadata, objectType)));
                        break;

                    case PRODUCER_STATE:
                        if (objectMetadata.hasProducerState())
                            keys.add(new DeleteObjectsRequest.KeyVersion(keyPath(objectMetadata, objectType)));
                        break;

                    default:
                        keys.add(new DeleteObjectsRequest.KeyVersion(keyPath(objectMetadata, objectType)));
                }
            }
            return keys;
        }
    }

    /**
     * Uses the same selection as keysForSegment.
     */
    private List<ObjectIdentifier> keysForSegmentV2(ObjectMetadata objectMetadata) {
        if (objectMetadata.isCombinedObject(prefix)) {
            return Collections.singletonList(
                    ObjectIdentifier.builder().key(keyPath(objectMetadata, ObjectType.SEGMENT_WITH_METADATA)).build());
        }
        List<ObjectIdentifier> keys = new ArrayList<>();
        for (ObjectType objectType : TierObjectStore.getObjectTypesPerSegment()) {
            switch (objectType) {
                case TRANSACTION_INDEX:
                    if (objectMetadata.hasAbortedTxns()) {
                        keys.add(ObjectIdentifier.builder().key(keyPath(objectMetadata, objectType)).build());
                    }
                    break;

                case EPOCH_STATE:
                    if (objectMetadata.hasEpochState()) {
                        keys.add(ObjectIdentifier.builder().key(keyPath(objectMetadata, objectType)).build());
                    }
                    break;

                case PRODUCER_STATE:
                    if (objectMetadata.hasProducerState()) {
                        keys.add(ObjectIdentifier.builder().key(keyPath(objectMetadata, objectType)).build());
                    }
                    break;

                default:
                    keys.add(ObjectIdentifier.builder().key(keyPath(objectMetadata, objectType)).build());
            }
        }
        return keys;
    }

    /**
     * Probes the bucket end to end by uploading a small payload, reading it back and deleting it,
     * and returns HEALTHY only if all three succeed. It never throws: a 400 with a KMS.-prefixed
     * error code is BYOK, a 403 AccessDenied is BYOK when KMS is in use and PERMISSION otherwise,
     * and every other failure is UNCLASSIFIED.
     */
    @Override
    public BucketHealthResult checkBucketHealth() {
        try {
            return checkExpiredCredentialsExceptionAndTryRefresh(() -> {
                ByteBuffer payload = TierObjectStoreUtils.timeHealthPayload();
                HealthMetadata metadata = new HealthMetadata(clusterIdOpt, brokerIdOpt);
                // The key comes from the health metadata's fragment location under the store
                // prefix; get() expects the HEALTH_CHECK location to be present.
                String key = metadata.toFragmentLocation(prefix, FragmentType.HEALTH_CHECK).get().objectPath();
                putBuf(key, metadata.objectMetadata(clusterIdOpt, brokerIdOpt), payload);
                // read even a byte from the response
                try (InputStream inputStream = getObjectStoreFragment(metadata, FragmentType.HEALTH_CHECK).getInputStream()) {
                    int read;
                    // read() returns the value of one byte, so the loop stops at end of stream or
                    // at the first zero byte; all the probe needs is a read that succeeds.
                    while ((read = inputStream.read()) > 0) {
                        log.trace("Bucket probe read {} bytes", read);
                    }
                }
                // Runs only after the read, so a failed read leaves the probe object in the
                // bucket.
                client.deleteObject(bucket, key);
                return BucketHealthResult.HEALTHY;
            });
        } catch (AmazonServiceException e) {
            // The error code is null-checked before startsWith, and any code that begins with KMS.
            // under status 400 maps to BYOK.
            if (e.getStatusCode() == 400 && e.getErrorCode() != null && e.getErrorCode().startsWith("KMS.")) {
                log.error("Bucket health checker resulted in a BYOK related error with error code: {}, status code: {}",
                        e.getErrorCode(), e.getStatusCode(), e);
                return BucketHealthResult.BYOK;
            } else if (e.getStatusCode() == 403 && Objects.equals(e.getErrorCode(), "AccessDenied")) {
                log.error("Bucket health checker resulted in a permission error for customer key: {}",
                        usesKms() ? sseCustomerEncryptionKey : "not enabled", e);
                if (usesKms()) {
                    return BucketHealthResult.BYOK;
                } else {
                    return BucketHealthResult.PERMISSION;
                }
            } else {
                log.error("Bucket health checker returned an unclassified error for status code: {} error code: {}",
                        e.getStatusCode(), e.getErrorCode(), e);
                return BucketHealthResult.UNCLASSIFIED;
            }
        } catch (Exception e) {
            log.error("Bucket health checker returned unclassified error", e);
            return BucketHealthResult.UNCLASSIFIED;
        }
    }

    /**
     * Runs the same probe through the async client, waiting on each future with get(). A missing
     * async client is caught like any other failure and reported as UNCLASSIFIED.
     */
    public BucketHealthResult checkBucketHealthV2() {
        try {
            checkAsyncClientPresent("checkBucketHealth");

            ByteBuffer payload = TierObjectStoreUtils.timeHealthPayload();
            HealthMetadata metadata = new HealthMetadata(clusterIdOpt, brokerIdOpt);
            String key = metadata.toFragmentLocation(prefix, FragmentType.HEALTH_CHECK).get().objectPath();
            putBufAsync(key, metadata.objectMetadata(clusterIdOpt, brokerIdOpt), payload).get();

            try (InputStream inputStream = getObjectStoreFragmentAsync(metadata, FragmentType.HEALTH_CHECK).get().getInputStream()) {
                int read;
                while ((read = inputStream.read()) > 0) {
                    log.trace("Bucket probe read {} bytes", read);
                }
            }

            ObjectIdentifier objectToDelete = ObjectIdentifier.builder().key(key).build();
            software.amazon.awssdk.services.s3.model.DeleteObjectsRequest request =
                    software.amazon.awssdk.services.s3.model.DeleteObjectsRequest.builder()
                    .bucket(bucket)
                    .delete(Delete.builder().objects(objectToDelete).build())
                    .build();

            asyncClientOpt.get().deleteObjects(request).get();
            return BucketHealthResult.HEALTHY;
        } catch (Exception exception) {
            // get() wraps failures in ExecutionException, so one level is unwrapped before
            // classifying; the codes then map as in checkBucketHealth.
            Throwable e = exception instanceof CompletionException || exception instanceof ExecutionException
                    ? exception.getCause() : exception;
            if (e instanceof AwsServiceException) {
                AwsServiceException awsEx = (AwsServiceException) e;
                if (awsEx.statusCode() == 400 && awsEx.awsErrorDetails().errorCode() != null && awsEx.awsErrorDetails().errorCode().startsWith("KMS.")) {
                    log.error("Bucket health checker resulted in a BYOK related error with error code: {}, status code: {}",
                            awsEx.awsErrorDetails().errorCode(), awsEx.statusCode(), awsEx);
                    return BucketHealthResult.BYOK;
                } else if (awsEx.statusCode() == 403 && Objects.equals(awsEx.awsErrorDetails().errorCode(), "AccessDenied")) {
                    log.error("Bucket health checker resulted in a permission error for customer key: {}",
                            usesKms() ? sseCustomerEncryptionKey : "not enabled", awsEx);
                    if (usesKms()) {
                        return BucketHealthResult.BYOK;
                    } else {
                        return BucketHealthResult.PERMISSION;
                    }
                } else {
                    log.error("Bucket health checker returned an unclassified error for status code: {} error code: {}",
                            awsEx.statusCode(), awsEx.awsErrorDetails().errorCode(), awsEx);
                    return BucketHealthResult.UNCLASSIFIED;
                }
            } else {
                log.error("Bucket health checker returned unclassified error", e);
                return BucketHealthResult.UNCLASSIFIED;
            }
        }
    }

    /**
     * Validates the configured S3 region by comparing it against the list of known S3 regions in the AWS SDK.
     * @throws IllegalArgumentException if the configured S3 region is not in the list of known AWS regions.
     */
    public static String validateAndGetS3RegionName(String s3Region) {
        // Regions.fromName matches the SDK's known region names, so us-west-2 gives back
        // us-west-2; an unknown name is rethrown with the config property in the message.
        try {
            return Regions.fromName(s3Region).getName();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Configured " + KafkaConfig.TierS3RegionProp()  + " '" + s3Region + "' is not known");
        }
    }

    /**
     * Holds what client(config) builds, so that one constructor can receive the blocking client,
     * the optional async client and the credentials provider together.
     */
    public static class AmazonS3ClientAndCredentialsProvider {
        private final AmazonS3 client;
        private final Optional<S3AsyncClient> asyncClientOpt;
        private final AWSCredentialsProvider credentialsProvider;

        public AmazonS3ClientAndCredentialsProvider(
                AmazonS3 client,
                Optional<S3AsyncClient> asyncClientOpt,
                AWSCredentialsProvider credentialsProvider) {
            this.client = client;
            this.asyncClientOpt = asyncClientOpt;
            this.credentialsProvider = credentialsProvider;
        }

        public AmazonS3 client() {
            return client;
        }

        public Optional<S3AsyncClient> asyncClientOpt() {
            return asyncClientOpt;
        }

        public AWSCredentialsProvider credentialsProvider() {
            return credentialsProvider;
        }
    }

    /**
     * Builds the blocking client with the user agent prefix, an optional custom SSL socket
     * factory, path-style access, the signer override, and either an endpoint override with a
     * validated region or the plain region when set. Credentials come from a properties file when
     * a path is configured, else from the default chain, and an assume-role ARN wraps them in an
     * STS session provider. The async client is built from the same config by buildAsyncClient and
     * may be absent.
     */
    public static AmazonS3ClientAndCredentialsProvider client(S3TierObjectStoreConfig config)
            throws TierObjectStoreFatalException {
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setUserAgentPrefix(config.s3UserAgentPrefix);

        SSLConnectionSocketFactory sslConnectionSocketFactory = getSSLConnectionSocketFactory(config);
        if (sslConnectionSocketFactory != null) {
            clientConfiguration.getApacheHttpClientConfig()
                .setSslSocketFactory(sslConnectionSocketFactory);
        }
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
        builder.setClientConfiguration(clientConfiguration);
        if (config.s3ForcePathStyleAccess) {
            builder.setPathStyleAccessEnabled(true);
        }

        if (config.s3SignerOverride.isPresent() && !config.s3SignerOverride.get().isEmpty()) {
            clientConfiguration.setSignerOverride(config.s3SignerOverride.get());
        }
        // The endpoint configuration takes a signing region, so the configured region must be
        // known to the SDK or construction fails with IllegalArgumentException.
        if (config.s3EndpointOverride.isPresent() && !config.s3EndpointOverride.get().isEmpty()) {
            // ensure provided S3 region is known
            final String s3RegionName = validateAndGetS3RegionName(config.s3Region);
            builder.setEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(config.s3EndpointOverride.get(), s3RegionName));
        } else {
            if (config.s3Region != null && !config.s3Region.isEmpty())  {
                builder.setRegion(config.s3Region);
            }
        }

        log.debug("AWS_METADATA_SERVICE_TIMEOUT is {} seconds", System.getenv("AWS_METADATA_SERVICE_TIMEOUT"));

        AWSCredentialsProvider provider = config.s3CredFilePath
                .<AWSCredentialsProvider>map(PropertiesFileCredentialsProvider::new)
                .orElse(new DefaultAWSCredentialsProviderChain());

        // The STS client signs with the base provider, and its region follows the same
        // endpoint-override rules as the S3 client. The resulting provider is returned and is the
        // one refreshed on expired tokens.
        if (config.assumeRoleArn.isPresent()) {
            AWSSecurityTokenServiceClientBuilder stsClientBuilder = AWSSecurityTokenServiceClient.builder();
            stsClientBuilder.setCredentials(provider);
            if (config.s3EndpointOverride.isPresent() && !config.s3EndpointOverride.get().isEmpty()) {
                // ensure provided S3 region is known
                final String s3RegionName = validateAndGetS3RegionName(config.s3Region);
                stsClientBuilder.setRegion(s3RegionName);
            } else {
                if (config.s3Region != null && !config.s3Region.isEmpty())  {
                    stsClientBuilder.setRegion(config.s3Region);
                }
            }
            AWSSecurityTokenService stsClient = stsClientBuilder.build();
            provider = new STSAssumeRoleSessionCredentialsProvider.Builder(config.assumeRoleArn.get(), "tiered-storage")
                    .withStsClient(stsClient)
                    .build();
        }
        builder.setCredentials(provider);

        return new AmazonS3ClientAndCredentialsProvider(
                builder.build(),
                buildAsyncClient(config, sslConnectionSocketFactory),
                provider);
    }

    /**
     * Returns empty, after an error log, when a custom SSL factory, a signer override or a
     * credentials file is configured. Otherwise builds the async client with the same user agent
     * prefix, path style and endpoint or region rules, using the default credentials chain,
     * wrapped in an STS assume-role provider when a non-empty ARN is set.
     */
    private static Optional<S3AsyncClient> buildAsyncClient(S3TierObjectStoreConfig config, SSLConnectionSocketFactory sslConnectionSocketFactory) {
        // The async client is not built when any of these configs is set.
        if (sslConnectionSocketFactory != null) {
            log.error("Skip building S3 async client: sslConnectionSocketFactory is specified");
            return Optional.empty();
        }

        if (config.s3SignerOverride.isPresent() && !config.s3SignerOverride.get().isEmpty()) {
            log.error("Skip building S3 async client: s3SignerOverride is specified");
            return Optional.empty();
        }

        if (config.s3CredFilePath.isPresent() && !config.s3CredFilePath.get().isEmpty()) {
            log.error("Skip building S3 async client: s3CredFilePath is specified");
            return Optional.empty();
        }

        final ClientOverrideConfiguration.Builder clientOverrideConfiguration = ClientOverrideConfiguration.builder();
        clientOverrideConfiguration.putAdvancedOption(SdkAdvancedClientOption.USER_AGENT_PREFIX, config.s3UserAgentPrefix);

        final S3AsyncClientBuilder asyncBuilder = S3AsyncClient.builder();
        asyncBuilder.overrideConfiguration(clientOverrideConfiguration.build());
        asyncBuilder.forcePathStyle(config.s3ForcePathStyleAccess);

        if (config.s3EndpointOverride.isPresent() && !config.s3EndpointOverride.get().isEmpty()) {
            // ensure provided S3 region is known
            final String s3RegionName = validateAndGetS3RegionName(config.s3Region);
            asyncBuilder.endpointOverride(URI.create(config.s3EndpointOverride.get()));
            asyncBuilder.region(Region.of(s3RegionName));

        } else {
            if (config.s3Region != null && !config.s3Region.isEmpty())  {
                asyncBuilder.region(Region.of(config.s3Region));
            }
        }

        log.debug("AWS_METADATA_SERVICE_TIMEOUT is {} seconds", System.getenv("AWS_METADATA_SERVICE_TIMEOUT"));
        // This provider is separate from the one returned by client(config), so
        // tryRefreshCredentials never refreshes it.
        software.amazon.awssdk.auth.credentials.AwsCredentialsProvider provider = DefaultCredentialsProvider.builder().build();

        if (config.assumeRoleArn.isPresent() && !config.assumeRoleArn.get().isEmpty()) {
            StsClient stsClient = StsClient.builder()
                    .credentialsProvider(provider)
                    .build();

            provider = StsAssumeRoleCredentialsProvider.builder()
                    .stsClient(stsClient)
                    .refreshRequest(AssumeRoleRequest.builder()
                            .roleArn(config.assumeRoleArn.get())
                            .roleSessionName("tiered-storage").build())
                    .build();
        }
        asyncBuilder.credentialsProvider(provider);
        return Optional.of(asyncBuilder.build());
    }

    /**
     * Warns on a region mismatch instead of failing, and throws only when GetBucketLocation itself
     * fails and no endpoint override is set.
     */
    private void expectBucket(String bucket,
                              String expectedRegion,
                              Optional<String> endpointOverride)
        throws TierObjectStoreFatalException {
        try {
            String actualRegion = client.getBucketLocation(bucket);
            // the bucket location in us-east-1 returns "US" instead of a region
            if (actualRegion.equals("US") && expectedRegion.equals("us-east-1"))
                return;
            // For example, expected us-west-2 with actual eu-west-1 only logs a warning, and
            // construction goes on.
            if (!expectedRegion.equals(actualRegion)) {
                log.warn("Bucket region {} does not match expected region {}", actualRegion, expectedRegion);
            }
        } catch (AmazonClientException ex) {
            if (endpointOverride.isPresent() && !endpointOverride.get().isEmpty()) {
                log.warn("On-prem store does not implement S3 API's GetBucketLocation. Skipping check " +
                         "which ensures that actual bucket region matches expected region.");
                return;
            } else {
                throw new TierObjectStoreFatalException("Failed to validate that bucket location for " +
                        bucket + " matches location " + expectedRegion + "; unable to call GetBucketLocation", ex);
            }
        }
    }

    /**
     * Wraps the fetched stream in S3AutoAbortingInputStream with the configured threshold and the
     * expected length; closing the response closes that wrapper.
     */
    private static class S3TierObjectStoreResponse implements TierObjectStoreResponse {
        private final AutoAbortingGenericInputStream inputStream;

        S3TierObjectStoreResponse(InputStream inputStream, long autoAbortSize, long streamSize) {
            this.inputStream = new S3AutoAbortingInputStream(inputStream, autoAbortSize, streamSize);
        }

        @Override
        public void close() {
            inputStream.close();
        }

        @Override
        public InputStream getInputStream() {
            return inputStream;
        }
    }

    /**
     * Returns null when neither a trust store nor a key store location is set, which leaves the
     * client on default TLS settings; a non-null factory also stops buildAsyncClient from building
     * the async client. When a location is set, its type and password options must be present,
     * plus the key password for a key store; a missing option or an unreadable store becomes
     * TierObjectStoreFatalException.
     */
    private static SSLConnectionSocketFactory getSSLConnectionSocketFactory(S3TierObjectStoreConfig config) throws TierObjectStoreFatalException {
        // When custom providers are specified for the S3 connector, add them to the JDK provider list so that
        // the corresponding algorithms are available through SSLContext.
        if (config.s3SecurityProviders.isPresent() && !config.s3SecurityProviders.get().trim().isEmpty()) {
            Map<String, String> securityProviders = new HashMap<>();
            securityProviders.put("security.providers", config.s3SecurityProviders.get());
            SecurityUtils.addConfiguredSecurityProviders(securityProviders);
        }

        SSLConnectionSocketFactory sslConnectionSocketFactory = null;
        boolean hasCustomTrustStore = config.s3SslTrustStoreLocation.isPresent()
                && !config.s3SslTrustStoreLocation.get().isEmpty();
        boolean hasCustomKeyStore = config.s3SslKeyStoreLocation.isPresent()
                && !config.s3SslKeyStoreLocation.get().isEmpty();
        if (hasCustomTrustStore || hasCustomKeyStore) {
            try {
                SSLContextBuilder sslContextBuilder = SSLContexts.custom();
                if (hasCustomTrustStore) {
                    KeyStore trustStore =
                            KeyStore.getInstance(config.s3SslTrustStoreType.get());
                    try (FileInputStream trustKeyStoreFile =
                            new FileInputStream(config.s3SslTrustStoreLocation.get())) {
                        trustStore.load(trustKeyStoreFile,
                                config.s3SslTrustStorePassword.get().value().toCharArray());
                    }
                    // A null trust strategy leaves the usual certificate checks in place against
                    // the loaded trust store.
                    sslContextBuilder.loadTrustMaterial(trustStore, null);
                }
                if (hasCustomKeyStore) {
                    KeyStore keyStore =
                            KeyStore.getInstance(config.s3SslKeyStoreType.get());
                    try (FileInputStream identityKeyStoreFile =
                            new FileInputStream(config.s3SslKeyStoreLocation.get())) {
                        keyStore.load(identityKeyStoreFile,
                                config.s3SslKeyStorePassword.get().value().toCharArray());
                    }
                    // The alias strategy always picks one fixed alias, so the key store must hold
                    // the client key under that alias.
                    sslContextBuilder.loadKeyMaterial(keyStore, config.s3SslKeyPassword.get().value().toCharArray(),
                            (aliases, socket) -> "confluent.kafka");
                }
                sslContextBuilder.setProtocol(config.s3SslProtocol);
                // The provider is set only when the value is non-blank; a blank value leaves the
                // default provider.
                if (config.s3SslProvider.isPresent() && !config.s3SslProvider.get().trim().isEmpty()) {
                    config.s3SslProvider.ifPresent(sslContextBuilder::setProvider);
                }
                SSLContext sslContext = sslContextBuilder.build();

                // Only the protocols in s3SslEnabledProtocols are enabled, null cipher suites
                // leave the defaults, and DefaultHostnameVerifier checks the server name against
                // its certificate.
                sslConnectionSocketFactory = new SSLConnectionSocketFactory(
                        sslContext,
                        config.s3SslEnabledProtocols.toArray(new String[0]),
                        null,
                        new DefaultHostnameVerifier());
            } catch (Exception e) {
                throw new TierObjectStoreFatalException(
                        "Failed to load keystore or trust store for tiered object store", e);
            }
        }
        return sslConnectionSocketFactory;
    }
}
