/*
 * Reads the S3 object store settings once, at construction, into public final fields. Each setting
 * goes either through optional, which trims it and treats a blank value as unset, or is read as a
 * raw string with a default. Only the bucket is required: a missing or blank bucket throws
 * ConfigException. A non-numeric auto-abort threshold throws NumberFormatException from parseInt.
 */
package kafka.tier.store;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import kafka.server.KafkaConfig;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;

/**
 * The settings of the S3 object store, read from the broker's (or the tool's) properties under the
 * names that KafkaConfig gives. An unset optional setting is empty.
 */
public class S3TierObjectStoreConfig extends TierObjectStoreConfig {
    public final String s3Bucket;
    public final String s3Prefix;
    public final String s3Region;
    public final Optional<String> s3EndpointOverride;
    public final boolean s3ForcePathStyleAccess;
    public final Optional<String> s3SignerOverride;
    public final Optional<String> s3CredFilePath;
    public final Optional<String> assumeRoleArn;
    public final String s3UserAgentPrefix;
    public final String s3SseAlgorithm;
    public final String s3SseCustomerEncryptionKey;
    public final int s3AutoAbortThresholdBytes;
    public final Optional<String> s3SecurityProviders;
    public final Optional<String> s3SslTrustStoreLocation;
    public final Optional<String> s3SslTrustStoreType;
    public final Optional<Password> s3SslTrustStorePassword;
    public final Optional<String> s3SslKeyStoreLocation;
    public final Optional<String> s3SslKeyStoreType;
    public final Optional<Password> s3SslKeyStorePassword;
    public final Optional<Password> s3SslKeyPassword;
    public final String s3SslProtocol;
    public final Optional<String> s3SslProvider;
    public final List<String> s3SslEnabledProtocols;

    /**
     * The cluster and broker ids go to the base class; every setting is read from props.
     */
    public S3TierObjectStoreConfig(Optional<String> clusterIdOpt, Optional<Integer> brokerIdOpt, Properties props) {
        super(clusterIdOpt, brokerIdOpt);
        // Read through optional, so a bucket of only spaces counts as missing.
        this.s3Bucket = optional(props, KafkaConfig.TierS3BucketProp()).orElseThrow(() ->
                new ConfigException("Missing required setting " + KafkaConfig.TierS3BucketProp()));
        // Prefix, region and user agent prefix are not trimmed and fall back to an empty string.
        this.s3Prefix = props.getProperty(KafkaConfig.TierS3PrefixProp(), "");
        this.s3Region = props.getProperty(KafkaConfig.TierS3RegionProp(), "");
        this.s3EndpointOverride = optional(props, KafkaConfig.TierS3EndpointOverrideProp());
        // parseBoolean gives false when the value is unset or is anything other than "true" in any
        // letter case.
        this.s3ForcePathStyleAccess = Boolean.parseBoolean(props.getProperty(KafkaConfig.TierS3ForcePathStyleAccessProp()));
        this.s3SignerOverride = optional(props, KafkaConfig.TierS3SignerOverrideProp());
        this.s3CredFilePath = optional(props, KafkaConfig.TierS3CredFilePathProp());
        this.assumeRoleArn = optional(props, KafkaConfig.TierS3AssumeRoleArnProp());
        this.s3UserAgentPrefix = props.getProperty(KafkaConfig.TierS3UserAgentPrefixProp(), "");
        // These two stay null rather than Optional when they are unset or blank.
        this.s3SseAlgorithm = optional(props, KafkaConfig.TierS3SseAlgorithmProp()).orElse(null);
        this.s3SseCustomerEncryptionKey = optional(props, KafkaConfig.TierS3SseCustomerEncryptionKeyProp()).orElse(null);
        // Defaults to 500000 bytes when unset; the value is not trimmed before parsing.
        this.s3AutoAbortThresholdBytes = Integer.parseInt(
                props.getProperty(KafkaConfig.TierS3AutoAbortThresholdBytesProp(), "500000"));
        this.s3SecurityProviders = optional(props, KafkaConfig.TierS3SecurityProvidersProp());
        this.s3SslTrustStoreLocation = optional(props, KafkaConfig.TierS3SslTrustStoreLocationProp());
        this.s3SslTrustStoreType = optional(props, KafkaConfig.TierS3SslTrustStoreTypeProp());
        // Wrapping the value in Password keeps the secret out of toString output.
        this.s3SslTrustStorePassword = optional(props, KafkaConfig.TierS3SslTrustStorePasswordProp()).map(Password::new);
        this.s3SslKeyStoreLocation = optional(props, KafkaConfig.TierS3SslKeyStoreLocationProp());
        this.s3SslKeyStoreType = optional(props, KafkaConfig.TierS3SslKeyStoreTypeProp());
        this.s3SslKeyStorePassword = optional(props, KafkaConfig.TierS3SslKeyStorePasswordProp()).map(Password::new);
        this.s3SslKeyPassword = optional(props, KafkaConfig.TierS3SslKeyPasswordProp()).map(Password::new);
        this.s3SslProtocol = props.getProperty(KafkaConfig.TierS3SslProtocolProp(), "TLSv1.3");
        this.s3SslProvider = optional(props, KafkaConfig.TierS3SslProviderProp());
        // The value is split on commas with surrounding spaces removed, so "TLSv1.2 , TLSv1.3"
        // gives two entries. Arrays.asList makes the list fixed-size.
        this.s3SslEnabledProtocols = Arrays.asList(
                props.getProperty(KafkaConfig.TierS3SslEnabledProtocolsProp(), "TLSv1.2,TLSv1.3").split("\\s*,\\s*"));
    }

    /**
     * Maps null, empty and whitespace-only values to Optional.empty and trims the rest, so "
     * us-east-1 " becomes "us-east-1".
     */
    private static Optional<String> optional(Properties props, String name) {
        return Optional.ofNullable(props.getProperty(name)).map(String::trim).filter(value -> !value.isEmpty());
    }
}
