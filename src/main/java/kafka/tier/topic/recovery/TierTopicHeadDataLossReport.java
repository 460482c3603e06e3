/*
 * Holds the result of one data loss detection run: its status, source and timing, the affected
 * user and tier topic partitions, the tier topic partitions left unchecked, the user partitions
 * not fenced, and the error messages. Callers build it through createReport, which freezes copies
 * of every collection. After that it is read-only; it can be logged at a level chosen by its
 * content, or turned into sorted, pretty-printed JSON by getJsonString.
 */
package kafka.tier.topic.recovery;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kafka.tier.TopicIdPartition;
import kafka.tier.state.OffsetAndEpoch;

import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The outcome of one tier topic head data loss detection on this broker. It is uploaded to the
 * object store as JSON when it has data loss or failures.
 */
public class TierTopicHeadDataLossReport {
    private static final Logger log = LoggerFactory.getLogger(TierTopicHeadDataLossReport.class);
    /**
     * One shared mapper serves every getJsonString call and is only used for writing.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    public enum CompletionStatus {
        SUCCESS,
        FAILURE
    }

    /**
     * Set by the caller; hasFailures reads only this, not the collections.
     */
    private final CompletionStatus completionStatus;
    private final int brokerId;
    private final ValidationSource source;
    /**
     * startTimeMs and endTimeMs are only subtracted for the logged duration and copied into the
     * JSON; endTimeMs also serves as creationTimestamp.
     */
    private final long startTimeMs;
    private final long endTimeMs;
    private final Map<TopicIdPartition, AffectedUserTopicPartitionInfo> userPartitionsWithDataLoss;
    private final Map<TopicPartition, AffectedTierTopicPartitionInfo> tierTopicPartitionsWithDataLoss;
    private final Set<TopicPartition> tierTopicPartitionsNotValidated;
    private final Set<TopicIdPartition> userPartitionsNotFenced;
    private final List<String> errorMessages;

    private TierTopicHeadDataLossReport(CompletionStatus completionStatus,
                                        int brokerId,
                                        ValidationSource source,
                                        long startTimeMs,
                                        long endTimeMs,
                                        Map<TopicIdPartition, AffectedUserTopicPartitionInfo> userPartitionsWithDataLoss,
                                        Map<TopicPartition, AffectedTierTopicPartitionInfo> tierTopicPartitionsWithDataLoss,
                                        Set<TopicPartition> tierTopicPartitionsNotValidated,
                                        Set<TopicIdPartition> userPartitionsNotFenced,
                                        List<String> errorMessages) {
        this.completionStatus = completionStatus;
        this.brokerId = brokerId;
        this.source = source;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.userPartitionsWithDataLoss = userPartitionsWithDataLoss;
        this.tierTopicPartitionsWithDataLoss = tierTopicPartitionsWithDataLoss;
        this.tierTopicPartitionsNotValidated = tierTopicPartitionsNotValidated;
        this.userPartitionsNotFenced = userPartitionsNotFenced;
        this.errorMessages = errorMessages;
    }

    /**
     * Creates the report from copies of the given collections.
     *
     * @param tierTopicPartitionsNotValidated the tier topic partitions that got no verdict
     * @param userPartitionsNotFenced the affected user partitions whose fencing failed
     */
    public static TierTopicHeadDataLossReport createReport(CompletionStatus completionStatus,
                                                           int brokerId,
                                                           ValidationSource source,
                                                           long startTimeMs,
                                                           long endTimeMs,
                                                           Map<TopicIdPartition, AffectedUserTopicPartitionInfo> userPartitionsWithDataLoss,
                                                           Map<TopicPartition, AffectedTierTopicPartitionInfo> tierTopicPartitionsWithDataLoss,
                                                           Set<TopicPartition> tierTopicPartitionsNotValidated,
                                                           Set<TopicIdPartition> userPartitionsNotFenced,
                                                           List<String> errorMessages) {
        // Copying and then wrapping means later changes to the caller's collections never show
        // through, and the getters hand out views that throw on modification.
        return new TierTopicHeadDataLossReport(completionStatus, brokerId, source, startTimeMs, endTimeMs,
            Collections.unmodifiableMap(new HashMap<>(userPartitionsWithDataLoss)),
            Collections.unmodifiableMap(new HashMap<>(tierTopicPartitionsWithDataLoss)),
            Collections.unmodifiableSet(new HashSet<>(tierTopicPartitionsNotValidated)),
            Collections.unmodifiableSet(new HashSet<>(userPartitionsNotFenced)),
            Collections.unmodifiableList(new ArrayList<>(errorMessages)));
    }

    public CompletionStatus completionStatus() {
        return completionStatus;
    }

    public int brokerId() {
        return brokerId;
    }

    public ValidationSource source() {
        return source;
    }

    /**
     * @return the time the detection ended, when the report was made
     */
    public long creationTimestamp() {
        return endTimeMs;
    }

    public Map<TopicIdPartition, AffectedUserTopicPartitionInfo> userPartitionsWithDataLoss() {
        return userPartitionsWithDataLoss;
    }

    public Map<TopicPartition, AffectedTierTopicPartitionInfo> tierTopicPartitionsWithDataLoss() {
        return tierTopicPartitionsWithDataLoss;
    }

    public List<String> errorMessages() {
        return errorMessages;
    }

    public boolean hasDataLoss() {
        // True if either map is non-empty; the not-validated and not-fenced sets do not count.
        return !tierTopicPartitionsWithDataLoss.isEmpty() || !userPartitionsWithDataLoss.isEmpty();
    }

    /**
     * @return whether the detection failed: some tier topic partitions got no verdict, or an
     * error was met
     */
    public boolean hasFailures() {
        // Reads the status passed to createReport, not the collections.
        return completionStatus == CompletionStatus.FAILURE;
    }

    public void log() {
        // The duration is endTimeMs minus startTimeMs; for example, 1500 and 4000 give 2500 ms.
        // The partition sets are printed as their collection toString.
        String summary = String.format("Tier topic head data loss report (source=%s, broker=%d): %s in %d ms, " +
                "tier topic partitions with data loss: %s, user partitions with data loss: %s, " +
                "tier topic partitions not validated: %s, user partitions not fenced: %s, errors: %s",
            source, brokerId, completionStatus, endTimeMs - startTimeMs,
            tierTopicPartitionsWithDataLoss.keySet(), userPartitionsWithDataLoss.keySet(),
            tierTopicPartitionsNotValidated, userPartitionsNotFenced, errorMessages);
        // Logs at warn when there is anything to act on and at info otherwise, so a clean run
        // stays at info level.
        if (hasDataLoss() || hasFailures())
            log.warn(summary);
        else
            log.info(summary);
    }

    /**
     * @return the report as a JSON document, its partitions in name order
     */
    public static String getJsonString(TierTopicHeadDataLossReport report) throws JsonProcessingException {
        // A LinkedHashMap keeps the top-level fields in the order they are put, so brokerId always
        // comes first in the output.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("brokerId", report.brokerId);
        json.put("source", report.source);
        json.put("completionStatus", report.completionStatus);
        json.put("startTimeMs", report.startTimeMs);
        json.put("endTimeMs", report.endTimeMs);
        // TreeMap orders entries by the partition's string form, which is lexical: a partition
        // ending in -10 sorts before one ending in -2.
        Map<String, Object> ttps = new TreeMap<>();
        report.tierTopicPartitionsWithDataLoss.forEach((ttp, info) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            // String.valueOf turns a null partition into the text null rather than throwing.
            entry.put("maxLastMaterializedPartition", String.valueOf(info.maxLastMaterializedPartition()));
            putOffsetAndEpoch(entry, "lastMaterialized", info.maxLastMaterializedOffsetAndEpoch());
            entry.put("status", info.ftpsStatus());
            entry.put("isLeader", info.isLeader());
            putOffsetAndEpoch(entry, "tierTopicEnd", info.tierTopicEndOffsetAndEpoch());
            ttps.put(ttp.toString(), entry);
        });
        json.put("tierTopicPartitionsWithDataLoss", ttps);
        Map<String, Object> utps = new TreeMap<>();
        // Same shape as the tier topic entries, but with tierTopicPartition in place of
        // maxLastMaterializedPartition and with no tierTopicEnd pair.
        report.userPartitionsWithDataLoss.forEach((utp, info) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("tierTopicPartition", info.tierTopicPartition());
            putOffsetAndEpoch(entry, "lastMaterialized", info.lastMaterializedOffsetAndEpoch());
            entry.put("status", info.ftpsStatus());
            entry.put("isLeader", info.isLeader());
            utps.put(utp.toString(), entry);
        });
        json.put("userPartitionsWithDataLoss", utps);
        json.put("tierTopicPartitionsNotValidated", sortedNames(report.tierTopicPartitionsNotValidated));
        json.put("userPartitionsNotFenced", sortedNames(report.userPartitionsNotFenced));
        // Kept in the order the messages were added, unlike the partition collections above.
        json.put("errorMessages", report.errorMessages);
        // Enum values such as source and completionStatus come out as their names; the pretty
        // printer spreads the document over several lines.
        return JSON.writerWithDefaultPrettyPrinter().writeValueAsString(json);
    }

    private static void putOffsetAndEpoch(Map<String, Object> entry, String prefix, OffsetAndEpoch offsetAndEpoch) {
        // Field names join the prefix with Offset or Epoch; for example, lastMaterialized gives
        // lastMaterializedOffset and lastMaterializedEpoch.
        entry.put(prefix + "Offset", offsetAndEpoch.offset());
        // An empty epoch becomes a JSON null rather than dropping the field, so every entry has
        // the same keys.
        entry.put(prefix + "Epoch", offsetAndEpoch.epoch().orElse(null));
    }

    private static Set<String> sortedNames(Set<?> partitions) {
        // TreeSet sorts by string and drops duplicate names, giving the same order across runs
        // whatever the source set's iteration order.
        Set<String> names = new TreeSet<>();
        partitions.forEach(partition -> names.add(partition.toString()));
        return names;
    }
}
