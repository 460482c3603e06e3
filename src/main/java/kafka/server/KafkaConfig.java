package kafka.server;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * The broker settings that the tier components read.
 */
public class KafkaConfig extends AbstractConfig {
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

    private final ExtendedConfig extendedConfig = new ExtendedConfig();

    public KafkaConfig(Map<?, ?> props) {
        super(CONFIG_DEF, props);
    }

    public int brokerId() {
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
            return getLong(TierTopicDataLossDetectionMaxTimeoutMsProp());
        }

        public boolean tierTopicFencingDuringDataLossEnable() {
            return getBoolean(TierTopicFencingDuringDataLossEnableProp());
        }
    }

    public static String BrokerIdProp() {
        return "broker.id";
    }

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
