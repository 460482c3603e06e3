/*
 * Carries the optional cluster id and broker id that an object store is built with; either stays
 * empty when unknown.
 */
package kafka.tier.store;

import java.util.Optional;

/**
 * The settings of an object store that do not depend on its backend.
 */
public class TierObjectStoreConfig {
    public final Optional<String> clusterIdOpt;
    public final Optional<Integer> brokerIdOpt;

    public TierObjectStoreConfig(Optional<String> clusterIdOpt, Optional<Integer> brokerIdOpt) {
        this.clusterIdOpt = clusterIdOpt;
        this.brokerIdOpt = brokerIdOpt;
    }
}
