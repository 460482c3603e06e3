/*
 * Registers, for every ValidationSource, one sensor per metric name, each with a Value stat, so
 * every metric reports the last number recorded. The constructor must run before any record call,
 * since record looks sensors up by the same generated name. recordDataLossReport derives its
 * counts from a report's collections, and clearAll writes 0 to every sensor of every source.
 */
package kafka.tier.topic;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kafka.tier.topic.recovery.TierTopicHeadDataLossReport;
import kafka.tier.topic.recovery.ValidationSource;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.stats.Value;

/**
 * The metrics of the tier topic data loss validator, one of each per validation source (tag
 * "source"). Each holds its last recorded value.
 */
public class TierTopicDataLossValidatorMetrics {
    public static final String GROUP_NAME = "TierTopicDataLossValidator";
    public static final String DETECTION_FAILURE = "data-loss-detection-failure";
    public static final String TIER_TOPIC_PARTITIONS_WITH_DATA_LOSS = "tier-topic-partitions-with-data-loss";
    public static final String USER_PARTITIONS_WITH_DATA_LOSS = "user-partitions-with-data-loss";
    public static final String REPORT_UPLOAD_FAILURE = "data-loss-report-upload-failure";

    /**
     * Shared by all instances and filled once in the static block; its insertion order sets the
     * registration order, and its keys are the names that clearAll walks.
     */
    private static final Map<String, String> DESCRIPTIONS = new LinkedHashMap<>();

    static {
        DESCRIPTIONS.put(DETECTION_FAILURE, "1 if the last data loss detection failed, 0 otherwise.");
        DESCRIPTIONS.put(TIER_TOPIC_PARTITIONS_WITH_DATA_LOSS,
            "The number of tier topic partitions with data loss found by the last detection.");
        DESCRIPTIONS.put(USER_PARTITIONS_WITH_DATA_LOSS,
            "The number of user partitions affected by the data loss found by the last detection.");
        DESCRIPTIONS.put(REPORT_UPLOAD_FAILURE, "1 if the last data loss report upload failed, 0 otherwise.");
    }

    private final Metrics metrics;

    public TierTopicDataLossValidatorMetrics(Metrics metrics) {
        this.metrics = metrics;
        for (ValidationSource source : ValidationSource.values()) {
            // With two sources and four names this registers eight sensors, each holding one
            // metric tagged with its source name.
            DESCRIPTIONS.forEach((name, description) ->
                metrics.sensor(sensorName(name, source)).add(metricName(metrics, name, source), new Value()));
        }
    }

    public static MetricName metricName(Metrics metrics, String name, ValidationSource source) {
        return metrics.metricName(name, GROUP_NAME, DESCRIPTIONS.get(name),
            Collections.singletonMap("source", source.name()));
    }

    private static String sensorName(String name, ValidationSource source) {
        // For example, DETECTION_FAILURE with ON_DEMAND_VALIDATION gives
        // TierTopicDataLossValidator-data-loss-detection-failure-ON_DEMAND_VALIDATION; the name
        // differs for each name and source, so no two metrics share a sensor.
        return GROUP_NAME + "-" + name + "-" + source.name();
    }

    private void record(String name, ValidationSource source, double value) {
        // Metrics.sensor returns the sensor already registered under this name, so the value lands
        // on the metric added in the constructor.
        metrics.sensor(sensorName(name, source)).record(value);
    }

    public void recordDataLossDetectionFailure(ValidationSource source, boolean failed) {
        record(DETECTION_FAILURE, source, failed ? 1 : 0);
    }

    /**
     * Records the outcome of a detection from its report.
     */
    public void recordDataLossReport(TierTopicHeadDataLossReport report) {
        // The counts are the sizes of the report's maps, so a report with no data loss records 0
        // for both.
        record(TIER_TOPIC_PARTITIONS_WITH_DATA_LOSS, report.source(), report.tierTopicPartitionsWithDataLoss().size());
        record(USER_PARTITIONS_WITH_DATA_LOSS, report.source(), report.userPartitionsWithDataLoss().size());
        recordDataLossDetectionFailure(report.source(), report.hasFailures());
    }

    public void recordDataLossReportUploadStatus(ValidationSource source, boolean succeeded) {
        // Inverted from the argument: a successful upload records 0 and a failed one records 1.
        record(REPORT_UPLOAD_FAILURE, source, succeeded ? 0 : 1);
    }

    /**
     * Resets every metric to 0.
     */
    public void clearAll() {
        for (ValidationSource source : ValidationSource.values()) {
            DESCRIPTIONS.keySet().forEach(name -> record(name, source, 0));
        }
    }
}
