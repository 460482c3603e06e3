/*
 * Names a data loss report object by identifier, broker and creation time, so reports get distinct
 * keys unless all three match.
 */
package kafka.tier.store.objects.metadata;

import java.util.Optional;

import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.store.objects.FragmentLocation;
import kafka.tier.store.objects.FragmentType;
import kafka.tier.store.objects.ObjectType;

/**
 * A tier topic head data loss report, kept as one JSON object per identifier, broker and creation
 * time: "data-loss-report/identifier/brokerId/creationTimestamp.json" under the store's prefix.
 */
public class TierTopicHeadDataLossReportMetadata implements ObjectStoreMetadata {
    private final String identifier;
    private final int brokerId;
    private final long creationTimestamp;

    /**
     * @param identifier names the detection run; "none" stands for a missing one in the path
     */
    public TierTopicHeadDataLossReportMetadata(String identifier, int brokerId, long creationTimestamp) {
        // Null and empty both become "none", so the path never gets an empty part such as
        // "data-loss-report//3/...".
        this.identifier = identifier == null || identifier.isEmpty() ? "none" : identifier;
        this.brokerId = brokerId;
        this.creationTimestamp = creationTimestamp;
    }

    @Override
    public String toPath(String prefix, ObjectType objectType) {
        // For example, prefix "p", identifier "run1", broker 3, timestamp 1700 and
        // TIER_TOPIC_HEAD_DATA_LOSS_REPORT give "p/data-loss-report/run1/3/1700.json".
        return TierObjectStoreUtils.withPrefix(prefix, objectType.suffix() + "/" + identifier + "/" + brokerId
            + "/" + creationTimestamp + ".json");
    }

    /**
     * @return empty: a report is a whole object, not a fragment of one
     */
    @Override
    public Optional<FragmentLocation> toFragmentLocation(String prefix, FragmentType fragmentType) {
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "TierTopicHeadDataLossReportMetadata(identifier=" + identifier + ", brokerId=" + brokerId +
            ", creationTimestamp=" + creationTimestamp + ")";
    }
}
