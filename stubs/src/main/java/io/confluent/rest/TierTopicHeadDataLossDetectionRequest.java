// Stand-in for the broker's REST request that asks for tier topic head data loss detection.
package io.confluent.rest;

import java.util.Set;

import org.apache.kafka.common.TopicPartition;

/**
 * A request to detect data loss in the tier topic head.
 */
public class TierTopicHeadDataLossDetectionRequest {
    private final String identifier;
    private final Set<TopicPartition> tierTopicPartitionsAllowList;

    /**
     * @param identifier names the run; it is part of the uploaded report's path
     * @param tierTopicPartitionsAllowList the tier topic partitions to check; empty for all
     */
    public TierTopicHeadDataLossDetectionRequest(String identifier,
                                                 Set<TopicPartition> tierTopicPartitionsAllowList) {
        this.identifier = identifier;
        this.tierTopicPartitionsAllowList = tierTopicPartitionsAllowList;
    }

    public String identifier() {
        return identifier;
    }

    public Set<TopicPartition> tierTopicPartitionsAllowList() {
        return tierTopicPartitionsAllowList;
    }
}
