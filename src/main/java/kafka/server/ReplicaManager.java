/*
 * Holds the LogManager and a private copy of the leader partitions given at construction, and
 * exposes those partitions to Scala code as an iterator.
 */
package kafka.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kafka.cluster.Partition;
import kafka.log.LogManager;

import scala.collection.Iterator;
import scala.jdk.javaapi.CollectionConverters;

/**
 * The replicas of this broker: their logs and the partitions this broker leads.
 */
public class ReplicaManager {
    private final LogManager logManager;
    private final List<Partition> leaderPartitions;

    public ReplicaManager(LogManager logManager, Collection<Partition> leaderPartitions) {
        this.logManager = logManager;
        // Copied, so later changes to the caller's collection are not seen here.
        this.leaderPartitions = new ArrayList<>(leaderPartitions);
    }

    public LogManager logManager() {
        return logManager;
    }

    public Iterator<Partition> leaderPartitionsIterator() {
        // A fresh one-pass iterator on each call, over the partitions in the order given.
        return CollectionConverters.asScala(leaderPartitions.iterator());
    }
}
