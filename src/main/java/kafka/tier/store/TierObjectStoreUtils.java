/*
 * Builds object keys and backend settings shared by the tier store's users. keyPath hands key
 * naming to the metadata's own toPath, while withPrefix and partitionObjectPath supply the common
 * layout that metadata classes build on. generateBackendConfig turns plain Properties, as tools
 * read them, into a backend config, parsing the broker id out on the way.
 */
package kafka.tier.store;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import kafka.server.KafkaConfig;
import kafka.tier.TopicIdPartition;
import kafka.tier.store.objects.ObjectType;
import kafka.tier.store.objects.metadata.ObjectStoreMetadata;

/**
 * Key names and settings shared by the object store's users.
 */
public class TierObjectStoreUtils {
    /**
     * The properties that the tools build an object store from. The key prefix is left out: the tools
     * name keys with an empty prefix, so their store must use it too.
     */
    public static final List<String> OBJECT_STORE_REQUIRED_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
            KafkaConfig.TierBackendProp(),
            KafkaConfig.BrokerIdProp(),
            KafkaConfig.TierS3BucketProp(),
            KafkaConfig.TierS3RegionProp(),
            KafkaConfig.TierS3EndpointOverrideProp(),
            KafkaConfig.TierS3ForcePathStyleAccessProp(),
            KafkaConfig.TierS3SignerOverrideProp(),
            KafkaConfig.TierS3CredFilePathProp(),
            KafkaConfig.TierS3AssumeRoleArnProp(),
            KafkaConfig.TierS3UserAgentPrefixProp(),
            KafkaConfig.TierS3SseAlgorithmProp(),
            KafkaConfig.TierS3SseCustomerEncryptionKeyProp(),
            KafkaConfig.TierS3AutoAbortThresholdBytesProp(),
            KafkaConfig.TierS3SecurityProvidersProp(),
            KafkaConfig.TierS3SslTrustStoreLocationProp(),
            KafkaConfig.TierS3SslTrustStoreTypeProp(),
            KafkaConfig.TierS3SslTrustStorePasswordProp(),
            KafkaConfig.TierS3SslKeyStoreLocationProp(),
            KafkaConfig.TierS3SslKeyStoreTypeProp(),
            KafkaConfig.TierS3SslKeyStorePasswordProp(),
            KafkaConfig.TierS3SslKeyPasswordProp(),
            KafkaConfig.TierS3SslProtocolProp(),
            KafkaConfig.TierS3SslProviderProp(),
            KafkaConfig.TierS3SslEnabledProtocolsProp()));

    /**
     * The key of the metadata's object of the given type under the store's prefix.
     */
    public static String keyPath(String prefix, ObjectStoreMetadata metadata, ObjectType objectType) {
        // Dispatching through the metadata lets each kind of object choose its own key layout; no
        // prefix handling happens here.
        return metadata.toPath(prefix, objectType);
    }

    /**
     * The path under the store's prefix; an empty prefix adds nothing.
     */
    public static String withPrefix(String prefix, String path) {
        // Adds a separator only when needed. Prefix "tier" with path "a/b" gives "tier/a/b",
        // prefix "tier/" gives "tier/a/b" too, and "" gives "a/b". A null prefix throws
        // NullPointerException.
        if (prefix.isEmpty() || prefix.endsWith("/"))
            return prefix + path;
        return prefix + "/" + path;
    }

    /**
     * The key of an object that belongs to a partition: prefix/topicId/partition/objectId.suffix.
     */
    public static String partitionObjectPath(String prefix, TopicIdPartition topicIdPartition, UUID objectId,
                                             ObjectType objectType) {
        // For example, prefix "p", partition 3, object id U and ObjectType.SEGMENT give
        // "p/<topicId>/3/U.segment". The topic id's text is whatever its toString returns.
        return withPrefix(prefix, topicIdPartition.topicId() + "/" + topicIdPartition.partition() + "/" + objectId
                + "." + objectType.suffix());
    }

    /**
     * The body of a health probe: the current time.
     */
    public static ByteBuffer timeHealthPayload() {
        // Instant.toString gives ISO-8601 text. The buffer wraps a fresh byte array, positioned at
        // 0, with the whole text remaining.
        return ByteBuffer.wrap(Instant.now().toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the backend's settings from properties named as in KafkaConfig; the broker id is taken
     * from the properties when set.
     */
    public static TierObjectStoreConfig generateBackendConfig(TierObjectStore.Backend backend, Properties props) {
        // A missing or blank broker id becomes empty, and " 7 " becomes 7. Non-numeric text such
        // as "x" throws NumberFormatException from Integer.valueOf.
        Optional<Integer> brokerIdOpt = Optional.ofNullable(props.getProperty(KafkaConfig.BrokerIdProp()))
                .map(String::trim).filter(id -> !id.isEmpty()).map(Integer::valueOf);
        // A null backend throws NullPointerException from the switch.
        switch (backend) {
            case S3:
                // The cluster id is always empty here; only the broker id comes from the
                // properties.
                return new S3TierObjectStoreConfig(Optional.empty(), brokerIdOpt, props);
            default:
                throw new IllegalArgumentException("Unsupported object store backend: " + backend);
        }
    }
}
