// Stand-in for the options of ConfluentAdmin.replicaStatus (see ConfluentAdmin): it has none.
package org.apache.kafka.clients.admin;

/**
 * Options for {@link ConfluentAdmin#replicaStatus}.
 */
public class ReplicaStatusOptions extends AbstractOptions<ReplicaStatusOptions> {
}
