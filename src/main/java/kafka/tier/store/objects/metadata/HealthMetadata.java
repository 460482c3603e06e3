/*
 * Builds the key of the health probe object from the cluster and broker ids, with "none" standing
 * for a missing id. The probe is one whole object, reached as the HEALTH_CHECK fragment.
 */
package kafka.tier.store.objects.metadata;

import java.util.Optional;

import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.store.objects.FragmentLocation;
import kafka.tier.store.objects.FragmentType;
import kafka.tier.store.objects.ObjectType;

/**
 * The probe object that a bucket health check writes, reads back and deletes; one key per cluster and
 * broker, so that brokers do not race on it.
 */
public class HealthMetadata implements ObjectStoreMetadata {
    private final Optional<String> clusterIdOpt;
    private final Optional<Integer> brokerIdOpt;

    public HealthMetadata(Optional<String> clusterIdOpt, Optional<Integer> brokerIdOpt) {
        this.clusterIdOpt = clusterIdOpt;
        this.brokerIdOpt = brokerIdOpt;
    }

    @Override
    public String toPath(String prefix, ObjectType objectType) {
        // For example, prefix "p", cluster "c1", broker 5 and HEALTH_CHECK give
        // "p/health-check/c1/5". With both ids empty the key is "p/health-check/none/none", which
        // every such instance shares.
        return TierObjectStoreUtils.withPrefix(prefix, objectType.suffix() + "/" + clusterIdOpt.orElse("none")
                + "/" + brokerIdOpt.map(String::valueOf).orElse("none"));
    }

    @Override
    public Optional<FragmentLocation> toFragmentLocation(String prefix, FragmentType fragmentType) {
        // Any other fragment type gives empty.
        if (fragmentType != FragmentType.HEALTH_CHECK)
            return Optional.empty();
        return Optional.of(new FragmentLocation(toPath(prefix, ObjectType.HEALTH_CHECK), ObjectType.HEALTH_CHECK,
                null, null));
    }

    @Override
    public String toString() {
        return "HealthMetadata(clusterId=" + clusterIdOpt + ", brokerId=" + brokerIdOpt + ")";
    }
}
