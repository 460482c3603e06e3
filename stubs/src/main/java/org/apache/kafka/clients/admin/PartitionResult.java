// Stand-in for the per-partition answer of ConfluentAdmin.replicaStatus (see ConfluentAdmin).
package org.apache.kafka.clients.admin;

import java.util.OptionalInt;

/**
 * The leader of a partition and its leader epoch, when known.
 */
public class PartitionResult {
    private final int leaderId;
    private final OptionalInt leaderEpoch;

    public PartitionResult(int leaderId, OptionalInt leaderEpoch) {
        this.leaderId = leaderId;
        this.leaderEpoch = leaderEpoch;
    }

    public int leaderId() {
        return leaderId;
    }

    public OptionalInt leaderEpoch() {
        return leaderEpoch;
    }
}
