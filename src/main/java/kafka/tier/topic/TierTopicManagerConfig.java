/*
 * Copies the broker id and the tier topic data loss settings out of the broker config once, at
 * construction, so later changes to that config are not seen here.
 */
package kafka.tier.topic;

import kafka.server.KafkaConfig;

/**
 * The tier topic settings of this broker.
 */
public class TierTopicManagerConfig {
    public final int brokerId;
    public final boolean enableTierTopicFencingDuringDataLoss;
    /**
     * Unlike brokerId and the fencing flag, the detection settings are private and read through
     * accessors.
     */
    private final boolean enableTierTopicDataLossDetection;
    private final long tierTopicDataLossDetectionMaxTimeoutMs;

    public TierTopicManagerConfig(KafkaConfig config) {
        this.brokerId = config.brokerId();
        this.enableTierTopicFencingDuringDataLoss = config.confluentConfig().tierTopicFencingDuringDataLossEnable();
        this.enableTierTopicDataLossDetection = config.confluentConfig().tierTopicDataLossDetectionEnable();
        this.tierTopicDataLossDetectionMaxTimeoutMs = config.confluentConfig().tierTopicDataLossDetectionMaxTimeoutMs();
    }

    public boolean enableTierTopicDataLossDetection() {
        return enableTierTopicDataLossDetection;
    }

    public long tierTopicDataLossDetectionMaxTimeoutMs() {
        return tierTopicDataLossDetectionMaxTimeoutMs;
    }
}
