/*
 * Parses the given properties against a ConfigDef of five typed, defaulted entries: the broker id
 * and four tier topic settings. The inner ExtendedConfig is bound to its enclosing instance and
 * reads the parsed values through it, so confluentConfig returns a view of this config. The static
 * name methods both define those entries and give other code the property keys it looks up.
 */
package kafka.server;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * The broker's settings. The static methods give the names of the properties that the tiered storage
 * code reads; an instance holds the settings of the tier topic components.
 */
public class KafkaConfig extends AbstractConfig {
    /**
     * Built once at class load; the static name methods can be called here because they hold no
     * state. Defaults: broker id -1 when unset, tier topic _tier_state, detection and fencing off,
     * and a detection timeout of 300000 ms, which is five minutes.
     */
    private static final ConfigDef CONFIG_DEF = new ConfigDef()
        .define(BrokerIdProp(), Type.INT, -1, Importance.HIGH, "The id of this broker.")
        .define(TierTopicNameProp(), Type.STRING, "_tier_state", Importance.LOW,
            "The name of the tier topic.")
        .define(TierTopicDataLossDetectionEnableProp(), Type.BOOLEAN, false, Importance.LOW,
            "Whether data loss in the tier topic head can be detected on this broker.")
        .define(TierTopicDataLossDetectionMaxTimeoutMsProp(), Type.LONG, 300000L, Importance.LOW,
            "The longest time a tier topic data loss detection runs.")
        .define(TierTopicFencingDuringDataLossEnableProp(), Type.BOOLEAN, false, Importance.LOW,
            "Whether the user partitions hit by data loss in the tier topic are fenced after an unclean restart.");

    /**
     * A single instance per config. Since ExtendedConfig is an inner class, it holds the enclosing
     * KafkaConfig and keeps no copy of the values.
     */
    private final ExtendedConfig extendedConfig = new ExtendedConfig();

    public KafkaConfig(Map<?, ?> props) {
        // AbstractConfig parses and type-checks props against CONFIG_DEF here, so a value of the
        // wrong type makes construction throw ConfigException.
        super(CONFIG_DEF, props);
    }

    public int brokerId() {
        // The INT default of -1 means the value is never null, so unboxing can't fail.
        return getInt(BrokerIdProp());
    }

    /**
     * @return the tier topic settings
     */
    public ExtendedConfig confluentConfig() {
        return extendedConfig;
    }

    /**
     * The tier topic settings of the broker.
     */
    public class ExtendedConfig {
        public String tierTopicName() {
            return getString(TierTopicNameProp());
        }

        public boolean tierTopicDataLossDetectionEnable() {
            return getBoolean(TierTopicDataLossDetectionEnableProp());
        }

        public long tierTopicDataLossDetectionMaxTimeoutMs() {
            // The LONG type means a string such as "60000" in props is parsed into a number at
            // construction.
            return getLong(TierTopicDataLossDetectionMaxTimeoutMsProp());
        }

        public boolean tierTopicFencingDuringDataLossEnable() {
            return getBoolean(TierTopicFencingDuringDataLossEnableProp());
        }
    }

    public static String BrokerIdProp() {
        return "broker.id";
    }

    /**
     * From here down to TierS3SslEnabledProtocolsProp the names are not in CONFIG_DEF, so this
     * class neither parses nor defaults them; these methods only give the keys.
     */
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

    /**
     * These last four names are the keys of CONFIG_DEF entries, so changing one renames both the
     * property defined there and the key read by ExtendedConfig.
     */
    public static String TierTopicNameProp() {
        return "tier.topic.name";
    }

    public static String TierTopicDataLossDetectionEnableProp() {
        return "tier.topic.data.loss.detection.enable";
    }

    public static String TierTopicDataLossDetectionMaxTimeoutMsProp() {
        return "tier.topic.data.loss.detection.max.timeout.ms";
    }

    public static String TierTopicFencingDuringDataLossEnableProp() {
        return "tier.topic.fencing.during.data.loss.enable";
    }
}
