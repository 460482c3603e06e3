package kafka.server;

/**
 * The broker's settings. The static methods give the names of the properties that the tiered storage
 * code reads.
 */
public class KafkaConfig {
    public static String BrokerIdProp() {
        return "broker.id";
    }

    public static String TierBackendProp() {
        return "tier.backend";
    }

    public static String TierGcsPrefixProp() {
        return "tier.gcs.prefix";
    }

    public static String TierS3BucketProp() {
        return "tier.s3.bucket";
    }

    public static String TierS3PrefixProp() {
        return "tier.s3.prefix";
    }

    public static String TierS3RegionProp() {
        return "tier.s3.region";
    }

    public static String TierS3EndpointOverrideProp() {
        return "tier.s3.endpoint.override";
    }

    public static String TierS3ForcePathStyleAccessProp() {
        return "tier.s3.force.path.style.access";
    }

    public static String TierS3SignerOverrideProp() {
        return "tier.s3.signer.override";
    }

    public static String TierS3CredFilePathProp() {
        return "tier.s3.cred.file.path";
    }

    public static String TierS3AssumeRoleArnProp() {
        return "tier.s3.assumerole.arn";
    }

    public static String TierS3UserAgentPrefixProp() {
        return "tier.s3.user.agent.prefix";
    }

    public static String TierS3SseAlgorithmProp() {
        return "tier.s3.sse.algorithm";
    }

    public static String TierS3SseCustomerEncryptionKeyProp() {
        return "tier.s3.sse.customer.encryption.key";
    }

    public static String TierS3AutoAbortThresholdBytesProp() {
        return "tier.s3.auto.abort.threshold.bytes";
    }

    public static String TierS3SecurityProvidersProp() {
        return "tier.s3.security.providers";
    }

    public static String TierS3SslTrustStoreLocationProp() {
        return "tier.s3.ssl.truststore.location";
    }

    public static String TierS3SslTrustStoreTypeProp() {
        return "tier.s3.ssl.truststore.type";
    }

    public static String TierS3SslTrustStorePasswordProp() {
        return "tier.s3.ssl.truststore.password";
    }

    public static String TierS3SslKeyStoreLocationProp() {
        return "tier.s3.ssl.keystore.location";
    }

    public static String TierS3SslKeyStoreTypeProp() {
        return "tier.s3.ssl.keystore.type";
    }

    public static String TierS3SslKeyStorePasswordProp() {
        return "tier.s3.ssl.keystore.password";
    }

    public static String TierS3SslKeyPasswordProp() {
        return "tier.s3.ssl.key.password";
    }

    public static String TierS3SslProtocolProp() {
        return "tier.s3.ssl.protocol";
    }

    public static String TierS3SslProviderProp() {
        return "tier.s3.ssl.provider";
    }

    public static String TierS3SslEnabledProtocolsProp() {
        return "tier.s3.ssl.enabled.protocols";
    }

    public static String TierTopicDataLossDetectionEnableProp() {
        return "tier.topic.data.loss.detection.enable";
    }

    public static String TierTopicDataLossDetectionMaxTimeoutMsProp() {
        return "tier.topic.data.loss.detection.max.timeout.ms";
    }
}
