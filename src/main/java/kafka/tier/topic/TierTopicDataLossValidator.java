package kafka.tier.topic;

import io.confluent.rest.TierTopicHeadDataLossDetectionRequest;
import io.confluent.rest.TierTopicHeadDataLossDetectionResponse;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import kafka.log.AbstractLog;
import kafka.server.BrokerReconfigurable;
import kafka.server.KafkaConfig;
import kafka.server.LeaderEndPoint;
import kafka.server.LeaderEndpointSupplier;
import kafka.server.ReplicaManager;
import kafka.tier.TopicIdPartition;
import kafka.tier.domain.TierPartitionFence;
import kafka.tier.state.OffsetAndEpoch;
import kafka.tier.state.TierPartitionState;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreFunctionUtils;
import kafka.tier.store.objects.ObjectType;
import kafka.tier.store.objects.metadata.TierTopicHeadDataLossReportMetadata;
import kafka.tier.tools.RecoveryUtils;
import kafka.tier.topic.recovery.AffectedTierTopicPartitionInfo;
import kafka.tier.topic.recovery.AffectedUserTopicPartitionInfo;
import kafka.tier.topic.recovery.TierTopicHeadDataLossReport;
import kafka.tier.topic.recovery.ValidationSource;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.PartitionResult;
import org.apache.kafka.clients.admin.ReplicaStatusOptions;
import org.apache.kafka.clients.admin.ReplicaStatusResult;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.message.OffsetForLeaderEpochRequestData;
import org.apache.kafka.common.message.OffsetForLeaderEpochResponseData;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.Set;
import scala.jdk.javaapi.CollectionConverters;

/**
 * Class which handles validation of data loss in the tier topic.
 */
public class TierTopicDataLossValidator implements BrokerReconfigurable {
    private static final Logger log = LoggerFactory.getLogger(TierTopicDataLossValidator.class);

    // The amount of time to wait between queries to the endpoint to get OffsetForLeaderEpoch result.
    private static final long DATA_LOSS_DETECTION_RETRY_SLEEP_TIME_MS = Duration.ofSeconds(15)
        .toMillis();

    // Maximum thread pool size for making OffsetForLeaderEpoch fetch requests.
    private static final int DATA_LOSS_DETECTION_THREAD_POOL_SIZE_MAX = 10;

    public static final Set<String> RECONFIGURABLE_CONFIGS = CollectionConverters.asScala(
        new HashSet<>(Collections.singletonList(
            KafkaConfig.TierTopicDataLossDetectionMaxTimeoutMsProp())));

    private final TierTopicManagerConfig config;
    private final TierTopic tierTopic;
    private final TierObjectStore tierObjectStore;
    private final ReplicaManager replicaManager;
    private final Supplier<ConfluentAdmin> adminClientSupplier;
    private final LeaderEndpointSupplier leaderEndpointSupplier;
    private final Time time;
    public final TierTopicDataLossValidatorMetrics dataLossMetrics;
    private final AtomicBoolean shutdown = new AtomicBoolean(false);
    private volatile long dataLossDetectionMaxTimeoutMs;

    public TierTopicDataLossValidator(TierTopicManagerConfig config,
                                      TierTopic tierTopic,
                                      TierObjectStore tierObjectStore,
                                      ReplicaManager replicaManager,
                                      Supplier<ConfluentAdmin> adminClientSupplier,
                                      LeaderEndpointSupplier leaderEndpointSupplier,
                                      Time time,
                                      Metrics metrics) {
        this.config = config;
        this.tierTopic = tierTopic;
        this.tierObjectStore = tierObjectStore;
        this.replicaManager = replicaManager;
        this.adminClientSupplier = adminClientSupplier;
        this.leaderEndpointSupplier = leaderEndpointSupplier;
        this.time = time;
        this.dataLossMetrics = new TierTopicDataLossValidatorMetrics(metrics);
        this.dataLossDetectionMaxTimeoutMs = config.tierTopicDataLossDetectionMaxTimeoutMs();
    }

    /**
     * Checks whether data loss validation in the tier topic is enabled via the broker config. If the check
     * fails then an UnsupportedOperationException will be thrown to indicate that the current broker
     * doesn't support data loss detection in the tier topic.
     */
    private void checkDataLossValidationEnabled() {
        if (!config.enableTierTopicDataLossDetection()) {
            throw new UnsupportedOperationException(
                String.format("Can't run data loss detection in tier topic as " +
                    "%s is disabled.", KafkaConfig.TierTopicDataLossDetectionEnableProp()));
        }
    }

    /**
     * Checks whether the input ValidationSource is valid or not.
     *
     * @param validationSource for which the data loss detection needs to be run
     */
    private void checkValidationSource(ValidationSource validationSource) {
        // Unclean-restart validation is only allowed when the log manager reports that the last
        // shutdown was not clean.
        if (validationSource == ValidationSource.UNCLEAN_RESTART_VALIDATION) {
            if (replicaManager.logManager().hadCleanShutdown()) {
                // Invalid state - Data loss validation can't be run for UNCLEAN_RESTART
                // ValidationSource if the broker last restart was clean (with clean shutdown).
                throw new UnsupportedOperationException(
                    String.format("Can't run data loss detection in tier topic with " +
                            "validation source: %s as the broker had clean shutdown.",
                        ValidationSource.UNCLEAN_RESTART_VALIDATION));
            }
            // else - we are fine.
        } else if (validationSource != ValidationSource.ON_DEMAND_VALIDATION) {
            throw new UnsupportedOperationException("Unsupported validation source: " +
                validationSource);
        }
    }

    /**
     * Checks if user topic partition fencing is needed during data loss detection.
     *
     * @param validationSource for which the data loss detection needs to be run
     * @return true if fencing of user partitions is needed; false otherwise.
     */
    private boolean isUserPartitionFencingNeeded(ValidationSource validationSource) {
        // We only fence user partitions during unclean restart validation.
        if (validationSource == ValidationSource.UNCLEAN_RESTART_VALIDATION) {
            // Fencing also requires the broker setting. On-demand runs never fence.
            return config.enableTierTopicFencingDuringDataLoss;
        }
        return false;
    }

    @Override
    public Set<String> reconfigurableConfigs() {
        return RECONFIGURABLE_CONFIGS;
    }

    @Override
    public void validateReconfiguration(KafkaConfig newConfig) {
        // Zero is accepted. Only negative values are rejected.
        if (newConfig.confluentConfig().tierTopicDataLossDetectionMaxTimeoutMs() < 0) {
            throw new ConfigException(String.format("%s must have a value at least >= 0.",
                KafkaConfig.TierTopicDataLossDetectionMaxTimeoutMsProp()));
        }
    }

    @Override
    public void reconfigure(KafkaConfig oldConfig, KafkaConfig newConfig) {
        long oldValue = oldConfig.confluentConfig().tierTopicDataLossDetectionMaxTimeoutMs();
        long newValue = newConfig.confluentConfig().tierTopicDataLossDetectionMaxTimeoutMs();
        if (oldValue != newValue) {
            log.info("Reconfigure {} from {} to {}",
                KafkaConfig.TierTopicDataLossDetectionMaxTimeoutMsProp(),
                oldValue, newValue);
            // The field is volatile, so running detections pick up the new value at their next
            // timeout check.
            dataLossDetectionMaxTimeoutMs = newValue;
        }
    }

    public long dataLossDetectionMaxTimeoutMs() {
        return this.dataLossDetectionMaxTimeoutMs;
    }

    /**
     * Detects data loss, if any, by querying tier topic leaders and uses Kafka's OffsetForLeaderEpoch RPC.
     *
     * @param request which specified whether the validation needs to be run on particular tier topic partitions or not.
     * @param validationSource for which the data loss detection needs to be run
     * @param producer {@link Producer} instance that is used to fence the user partitions if needed.
     * @param timeoutMs Max amount of time to wait for request completion
     * @return successful TierTopicHeadDataLossDetectionResponse instance constructed from TierTopicHeadDataLossReport if
     * it has no data loss; otherwise the TierTopicHeadDataLossDetectionResponse will be returned with an error code.
     * @throws InterruptedException if interrupted when waiting/working
     */
    public TierTopicHeadDataLossDetectionResponse detectDataLossInTierTopicHead(TierTopicHeadDataLossDetectionRequest request,
                                                                                ValidationSource validationSource,
                                                                                Producer<byte[], byte[]> producer,
                                                                                long timeoutMs)
        throws InterruptedException, ExecutionException {
        return detectDataLossInTierTopicHead(request, validationSource, producer, timeoutMs, DATA_LOSS_DETECTION_RETRY_SLEEP_TIME_MS);
    }

    public void shutdown() {
        // compareAndSet makes repeated calls harmless. The flag is never reset, so this instance
        // refuses all later detections.
        this.shutdown.compareAndSet(false, true);
    }

    /**
     * Detects data loss, if any, by querying tier topic leaders and uses Kafka's OffsetForLeaderEpoch RPC.
     *
     * @param request which specified whether the validation needs to be run on particular tier topic partitions or not.
     * @param validationSource for which the data loss detection needs to be run
     * @param producer {@link Producer} instance that is used to fence the user partitions if needed.
     * @param requestTimeoutMs Max amount of time to wait for request completion. If this value is set to -1 then
     *                         {@link #dataLossDetectionMaxTimeoutMs} would be used.
     * @param retryBackoffSleepTimeMs Amount of time to sleep between two consecutive retry attempt to compute
     *                                offset for leader epochs of currently pending tier topic partitions.
     * @return successful TierTopicHeadDataLossDetectionResponse instance constructed from TierTopicHeadDataLossReport if
     * it has no data lost; otherwise the TierTopicHeadDataLossDetectionResponse will be returned with an error code and
     * the path to the cold storage where the data loss report was stored.
     */
    public TierTopicHeadDataLossDetectionResponse detectDataLossInTierTopicHead(TierTopicHeadDataLossDetectionRequest request,
                                                                                ValidationSource validationSource,
                                                                                Producer<byte[], byte[]> producer,
                                                                                long requestTimeoutMs,
                                                                                long retryBackoffSleepTimeMs)
        throws InterruptedException {
        // Early exit if we are already shutdown.
        if (shutdown.get()) {
            // Checked before any config or source validation, so a shutting-down broker rejects
            // the call first.
            throw new UnsupportedOperationException("Can't detect data loss in tier topic head " +
                "because the broker is already shutting down.");
        }

        long startTimeMs = time.milliseconds();

        checkDataLossValidationEnabled();
        checkValidationSource(validationSource);
        boolean shouldFenceUserPartitions = isUserPartitionFencingNeeded(validationSource);
        log.info("Detecting data loss in tier topic head with fencing {} (ValidationSource={}).",
            shouldFenceUserPartitions ? "enabled" : "disabled", validationSource);

        TierTopicHeadDataLossReport report;
        try {
            report = detectDataLossInTierTopicHead(startTimeMs,
                request,
                validationSource,
                /*
                 * producer if fencing of user partitions is needed. Null otherwise.
                 */
                shouldFenceUserPartitions ? producer : null,
                requestTimeoutMs,
                retryBackoffSleepTimeMs);
        } catch (Exception e) {
            // Any exception from the run is counted as a detection failure before it is rethrown.
            dataLossMetrics.recordDataLossDetectionFailure(validationSource, true);
            throw e;
        }

        // null comes only from the early exit when no tier topic partition needs validation.
        if (report == null) {
            // Validations were skipped
            return new TierTopicHeadDataLossDetectionResponse(
                    "" /* dataLossReportPath */,
                    TierTopicHeadDataLossDetectionResponse.CompletionStatus.SUCCESS,
                    Collections.emptyList());
        }

        // Upload the report to the cold storage if data loss was found or validation failed for some
        // tier topic partitions.
        String reportPath = "";
        // A report is uploaded only when there is data loss or a failure. Otherwise the returned
        // path stays empty.
        if (report.hasDataLoss() || report.hasFailures()) {
            reportPath = uploadReport(request.identifier(), report);
        }

        return new TierTopicHeadDataLossDetectionResponse(reportPath,
                COMPLETION_STATUS_CONVERSION_MAP.get(report.completionStatus()),
                report.errorMessages());
    }

    public TierTopicHeadDataLossReport detectDataLossInTierTopicHead(long startTimeMs,
                                                                     TierTopicHeadDataLossDetectionRequest request,
                                                                     ValidationSource validationSource,
                                                                     Producer<byte[], byte[]> producer,
                                                                     long requestTimeoutMs,
                                                                     long retryBackoffSleepTimeMs)
        throws InterruptedException {
        // Map which contains the mapping from each user topic partition to its leadership information by this broker.
        // This map is used later on to mark the leadership of user partitions while building the
        // TierTopicHeadDataLossReport.
        Map<TopicPartition, Boolean> utpLeaderInfo = new HashMap<>();
        // Only partitions this broker leads are added, always with true. Later code tests
        // containsKey, not the value.
        replicaManager.leaderPartitionsIterator().foreach(partition -> {
            utpLeaderInfo.put(partition.topicPartition(), true);
            // Required for scala unit type.
            return null;
        });

        // Find the map containing the ttp and its max materialized UTP offset and epoch information by traversing
        // the logs hosted by logManager. This map is also constructed for non-leader user partitions.
        Map<TopicPartition, AffectedTierTopicPartitionInfo> ttpToValidate =
                getTierTopicMaxMaterializedInfoByUserPartition(request.tierTopicPartitionsAllowList(), utpLeaderInfo);
        // Nothing to validate returns null with no report and no upload. Metrics are cleared so
        // that values from a previous run are not left behind.
        if (ttpToValidate.isEmpty()) {
            log.info("Skip data loss detection in tier topic as there are no tier topic partitions to validate.");
            dataLossMetrics.clearAll();
            return null;
        }

        ConfluentAdmin adminClient = adminClientSupplier.get();
        ExecutorService executorService = null;
        // This cache is used to store leader end-points per broker.
        Map<Integer, LeaderEndPoint> brokerToLeaderEndPointCache = new ConcurrentHashMap<>();
        try {
            // Holds the partition to data loss detection results.
            Map<TopicPartition, AffectedTierTopicPartitionInfo> ttpDataLossInfo = new HashMap<>();

            // Get leader of each tier topic partition
            Map<TopicPartition, PartitionResult> leaderInfo =
                    getTierTopicPartitionLeaderInfo(adminClient, ttpToValidate.keySet());

            List<String> errorMsgs = new ArrayList<>();
            int trial = 0;
            // The emptiness check comes first, so a run that has finished never records a timeout
            // or shutdown error. The timeout and shutdown checks add their error messages as a
            // side effect when they return true.
            while (!ttpToValidate.isEmpty() &&
                    !hasTimedOut(startTimeMs, requestTimeoutMs, ttpToValidate, errorMsgs) &&
                    !hasBeenShutdown(ttpToValidate, errorMsgs)) {

                trial++;
                // The first trial runs immediately. Only retries wait for the backoff.
                if (trial != 1) {
                    log.info("Sleeping for {}ms before retrying data loss detection",
                            retryBackoffSleepTimeMs);
                    Thread.sleep(retryBackoffSleepTimeMs);
                }

                log.info("[Trial={}] Trying to detect data loss on {} tier topic partitions (" +
                    "ValidationSource={})", trial, ttpToValidate.size(), validationSource);

                Map<Integer, Map<TopicPartition, OffsetForLeaderEpochRequestData.OffsetForLeaderPartition>> requestByLeader =
                    buildOffsetForLeaderEpochRequests(ttpToValidate, leaderInfo);

                // The pool is created once, on the first round that has requests. Its size is the
                // number of leaders in that round, capped at 10, and it is reused by later rounds.
                if (executorService == null && !requestByLeader.isEmpty()) {
                    executorService = Executors.newFixedThreadPool(
                        Math.min(requestByLeader.size(), DATA_LOSS_DETECTION_THREAD_POOL_SIZE_MAX));
                }

                // Send OffsetForLeaderEpoch request to each leader and collect the result
                Map<TopicPartition, OffsetForLeaderEpochResponseData.EpochEndOffset> epochEndOffsetsResults =
                        sendOffsetForLeaderEpochRequests(requestByLeader,
                                brokerToLeaderEndPointCache,
                                executorService);

                // Verify again if each tier topic partition leader is maintained.
                Map<TopicPartition, PartitionResult> latestLeaderInfo =
                        getTierTopicPartitionLeaderInfo(adminClient, ttpToValidate.keySet());

                // Find data loss
                Map<TopicPartition, AffectedTierTopicPartitionInfo> ttpDataLossInfoSubset =
                        findDataLoss(ttpToValidate,
                                epochEndOffsetsResults,
                                leaderInfo,
                                latestLeaderInfo);

                // Add result
                ttpDataLossInfo.putAll(ttpDataLossInfoSubset);

                // Remove the tier topic partitions that got a verdict, that is a result from an
                // unchanged leader, from the set of tier topic partitions to validate
                for (TopicPartition ttp : epochEndOffsetsResults.keySet()) {
                    if (hasSameLeader(ttp, leaderInfo.get(ttp), latestLeaderInfo.get(ttp)))
                        ttpToValidate.remove(ttp);
                }

                // Update leader info
                leaderInfo = latestLeaderInfo;
            }

            Map<TopicIdPartition, AffectedUserTopicPartitionInfo> utpDataLossInfo =
                getAffectedUserPartitions(ttpDataLossInfo, utpLeaderInfo);
            final long endTimeMs = time.milliseconds();
            TierTopicHeadDataLossReport.CompletionStatus completionStatus =
                TierTopicHeadDataLossReport.CompletionStatus.FAILURE;
            // ttpToValidate will be empty if all tier topic partitions has been validated.
            if (ttpToValidate.isEmpty() && errorMsgs.isEmpty()) {
                completionStatus = TierTopicHeadDataLossReport.CompletionStatus.SUCCESS;
            }

            java.util.Set<TopicIdPartition> userPartitionsWithFencingFailures = new HashSet<>();
            // A null producer means fencing was not requested for this validation source, so lossy
            // user partitions are only reported.
            if (producer == null) {
                log.warn("Skipping fencing of {} user topic partitions that were found to have " +
                    "data loss in tier topic", utpDataLossInfo.size());
            } else {
                Optional<FencingError> fencingError = fenceUserTopicPartitions(utpDataLossInfo.keySet(), producer);
                if (fencingError.isPresent()) {
                    // We should consider fencing failures are FAILURE as the data path for user
                    // partitions would still remain impacted.
                    completionStatus = TierTopicHeadDataLossReport.CompletionStatus.FAILURE;
                    errorMsgs.add(fencingError.get().errorMessage());
                    userPartitionsWithFencingFailures = fencingError.get().failedUserPartitions;
                }
            }

            // Produce the final report
            TierTopicHeadDataLossReport report = TierTopicHeadDataLossReport.createReport(
                    completionStatus,
                    config.brokerId,
                    validationSource,
                    startTimeMs, endTimeMs,
                    utpDataLossInfo, ttpDataLossInfo,
                    ttpToValidate.keySet(),
                    userPartitionsWithFencingFailures,
                    errorMsgs);
            report.log();
            dataLossMetrics.recordDataLossReport(report);
            return report;
        } finally {
            // Close end points
            for (LeaderEndPoint leaderEndPoint : brokerToLeaderEndPointCache.values()) {
                leaderEndPoint.initiateClose();
                leaderEndPoint.close();
            }

            if (executorService != null) {
                // shutdown() does not wait for or interrupt running tasks. By this point every
                // future has already been waited on.
                executorService.shutdown();
            }
            adminClient.close();
        }
    }

    /**
     * Checks if data loss detection has timed out.
     *
     * @param startTimeMs Starting epoch time in milliseconds of data loss detection run.
     * @param requestTimeoutMs Max amount of time to wait for request completion
     * @param ttpToValidate The tier topic partitions for which data loss detection has not completed
     * @param errorMsgs List of error messages to append to in case timeout has happened.
     * @return true if data loss detection has timed out; false otherwise.
     */
    private boolean hasTimedOut(long startTimeMs,
                                long requestTimeoutMs,
                                Map<TopicPartition, AffectedTierTopicPartitionInfo> ttpToValidate,
                                List<String> errorMsgs) {
        // The field is read on every check, so a reconfigured maximum takes effect in runs already
        // in progress.
        long chosenTimeoutMs = dataLossDetectionMaxTimeoutMs;
        // A negative request timeout means the broker maximum is used alone. Otherwise the smaller
        // of the two applies: a request for 5000 ms with a maximum of 3000 ms gives 3000 ms.
        if (requestTimeoutMs >= 0) {
            chosenTimeoutMs = Math.min(requestTimeoutMs, dataLossDetectionMaxTimeoutMs);
        }
        // The comparison uses <=, so elapsed time exactly equal to the timeout still allows
        // another trial.
        if ((time.milliseconds() - startTimeMs) <= chosenTimeoutMs) {
            return false;
        }

        // Construct error message
        String errorMsg = String.format("Tier topic data loss detection timed out after %d ms. " +
            "Validation could not be completed for %d tier topic partitions: %s.", chosenTimeoutMs,
            ttpToValidate.size(), ttpToValidate.keySet());

        // An empty pending set means every partition already has a result. The timeout is then
        // only logged and does not count as a failure.
        if (ttpToValidate.isEmpty()) {
            // This can happen if all ttps of interest have already returned result. In this case we
            // should ignore the timeout error and went ahead with crafting the report. Probably
            // time sensitivity is not high in this case.
            log.info(errorMsg);
        } else {
            log.error(errorMsg);
            errorMsgs.add(errorMsg);
        }

        return true;
    }

    private boolean hasBeenShutdown(Map<TopicPartition, AffectedTierTopicPartitionInfo> ttpToValidate,
                                    List<String> errorMsgs) {
        if (!shutdown.get()) {
            return false;
        }

        // Construct error message
        String errorMsg = String.format("Tier topic data loss detection was interrupted due to broker shutdown. " +
            "Validation could not be completed for %d tier topic partitions: %s.", ttpToValidate.size(), ttpToValidate.keySet());

        // As with the timeout, a shutdown after all partitions have results is logged but not
        // added to the errors.
        if (ttpToValidate.isEmpty()) {
            // This can happen if all ttps of interest have already returned result. In this case we
            // should ignore the shutdown error and went ahead with crafting the report.
            log.info(errorMsg);
        } else {
            log.error(errorMsg);
            errorMsgs.add(errorMsg);
        }

        return true;
    }

    /**
     * Sends OffsetForLeaderEpoch requests in parallel to the input leader endpoint.
     * @param requestByLeader The input map of leaders to OffsetForLeaderEpoch requests
     * @param brokerToLeaderEndPointCache The cache used to store leader end-points per broker.
     * @param executorService The thread pool to use to send OffsetForLeaderEpoch request
     * @return The map of TopicPartition to OffsetForLeaderEpoch results.
     */
    private Map<TopicPartition, OffsetForLeaderEpochResponseData.EpochEndOffset> sendOffsetForLeaderEpochRequests(
            Map<Integer, Map<TopicPartition, OffsetForLeaderEpochRequestData.OffsetForLeaderPartition>> requestByLeader,
            Map<Integer, LeaderEndPoint> brokerToLeaderEndPointCache,
            ExecutorService executorService) {
        List<OffsetForLeaderEpochTask> tasks = new ArrayList<>();
        List<Future<Map<TopicPartition, OffsetForLeaderEpochResponseData.EpochEndOffset>>> futures =
                new ArrayList<>();
        for (Map.Entry<Integer, Map<TopicPartition, OffsetForLeaderEpochRequestData.OffsetForLeaderPartition>> entry :
                requestByLeader.entrySet()) {
            OffsetForLeaderEpochTask task =
                    new OffsetForLeaderEpochTask(entry.getKey(),
                            entry.getValue(),
                            brokerToLeaderEndPointCache);
            futures.add(executorService.submit(task));
            tasks.add(task);
        }

        Map<TopicPartition, OffsetForLeaderEpochResponseData.EpochEndOffset> epochEndOffsetsResults = new HashMap<>();
        // The futures and tasks lists are filled in the same order, so one index pairs each future
        // with its leader id for logging.
        for (int index = 0; index < futures.size(); index++) {
            Future<Map<TopicPartition, OffsetForLeaderEpochResponseData.EpochEndOffset>> future = futures.get(index);
            OffsetForLeaderEpochTask task = tasks.get(index);

            Map<TopicPartition, OffsetForLeaderEpochResponseData.EpochEndOffset> epochEndOffsetsResMap;
            try {
                epochEndOffsetsResMap = future.get();
            } catch (Exception e) {
                log.error("Failed to successfully execute the OffsetForLeaderEpoch task for leader: {}",
                        task.leaderId, e);
                // Continue with the remaining offset for leader epoch tasks.
                continue;
            }

            // Per-partition error codes are logged and dropped, which leaves those partitions
            // pending for a retry.
            epochEndOffsetsResMap.forEach((ttp, epochEndOffset) -> {
                // Filter partitions with error code
                if (epochEndOffset.errorCode() == Errors.NONE.code()) {
                    epochEndOffsetsResults.put(ttp, epochEndOffset);
                } else {
                    log.error("Can't validate data loss for tier topic partition {} because " +
                                    "OffsetForLeaderEpoch request to leader {} returned error " +
                                    "code {} in the response {}", ttp,
                            task.leaderId, Errors.forCode(epochEndOffset.errorCode()),
                            epochEndOffset);
                }
            });
        }
        return epochEndOffsetsResults;
    }

    /**
     * This map translates the report's completion status into the response's status. Both enums
     * have SUCCESS and FAILURE.
     */
    private static final Map<TierTopicHeadDataLossReport.CompletionStatus,
            TierTopicHeadDataLossDetectionResponse.CompletionStatus> COMPLETION_STATUS_CONVERSION_MAP =
            new HashMap<TierTopicHeadDataLossReport.CompletionStatus,
                    TierTopicHeadDataLossDetectionResponse.CompletionStatus>() {
                {
                    put(TierTopicHeadDataLossReport.CompletionStatus.SUCCESS,
                            TierTopicHeadDataLossDetectionResponse.CompletionStatus.SUCCESS);
                    put(TierTopicHeadDataLossReport.CompletionStatus.FAILURE,
                            TierTopicHeadDataLossDetectionResponse.CompletionStatus.FAILURE);
                }
            };

    /**
     * @param identifier Optional identifier to use while computing ObjectMetadata for the
     *                   data loss report.
     * @param report The data loss report to upload to the cold storage.
     * @return The path in the object store where the report file has been uploaded.
     */
    private String uploadReport(String identifier,
                                TierTopicHeadDataLossReport report) {
        try {
            TierTopicHeadDataLossReportMetadata metadata =
                    new TierTopicHeadDataLossReportMetadata(identifier,
                            report.brokerId(),
                            report.creationTimestamp());
            String reportJson = TierTopicHeadDataLossReport.getJsonString(report);
            // The report JSON is uploaded as a single buffer.
            ByteBuffer buffer = ByteBuffer.wrap(reportJson.getBytes());
            String reportPath = TierObjectStoreFunctionUtils.putBuffer(
                    () -> false,
                    tierObjectStore,
                    metadata,
                    buffer,
                    ObjectType.TIER_TOPIC_HEAD_DATA_LOSS_REPORT);
            dataLossMetrics.recordDataLossReportUploadStatus(report.source(), true);
            log.info("Successfully uploaded tier topic head data loss report to the object store" +
                            " at the path {}. Identifier: {}.",
                    reportPath, identifier);
            return reportPath;
        } catch (Exception e) {
            // The failed upload is recorded in the metrics, then rethrown as a RuntimeException
            // that carries the identifier.
            dataLossMetrics.recordDataLossReportUploadStatus(report.source(), false);
            throw new RuntimeException(String.format("Could not upload data loss report to object " +
                            "store. Identifier: %s.",
                    identifier), e);
        }
    }

    private static String leaderAsString(PartitionResult leader) {
        return leader == null ? "null" : String.format("(leaderId:%d, leaderEpoch:%s)",
                leader.leaderId(), leader.leaderEpoch());
    }

    private static boolean hasSameLeader(TopicPartition ttp,
                                         PartitionResult leaderBefore,
                                         PartitionResult leaderAfter) {
        // A partition only gets a reply if a request was built from the before-map, so a missing
        // entry is unexpected and is rejected.
        if (leaderBefore == null) {
            throw new IllegalArgumentException("leaderBefore can't be null for tier topic " +
                    "partition: " + ttp);
        }

        // A missing after-leader counts as a change. The epochs are present because
        // isValidPartitionResult admits only entries that have them.
        boolean sameLeader = leaderAfter != null &&
                leaderBefore.leaderId() == leaderAfter.leaderId() &&
                leaderBefore.leaderEpoch().getAsInt() == leaderAfter.leaderEpoch().getAsInt();
        if (!sameLeader) {
            log.info("For tier topic partition: {} previous leader: {} is different from current " +
                            "leader: {}", ttp,
                    leaderAsString(leaderBefore),
                    leaderAsString(leaderAfter));
        }

        return sameLeader;
    }

    /**
     * A result is usable only with a non-negative leader id and a present, non-negative epoch.
     * Anything else is treated as having no leader.
     */
    private static boolean isValidPartitionResult(PartitionResult leader) {
        return leader != null &&
                leader.leaderId() >= 0 &&
                leader.leaderEpoch().isPresent() &&
                leader.leaderEpoch().getAsInt() >= 0;
    }


    /**
     * Find the tier topic partitions for which data loss has occurred.
     *
     * @param ttpToValidate Map of ttps to validate with its max materialized offset and epoch information
     * @param epochEndOffsetsResMap Map of ttps and its leader epoch end offsets info returned by their respective leaders.
     * @param leaderInfoBefore Map of ttps to its leader information fetched before sending
     *                         OffsetForLeaderEpoch requests.
     * @param leaderInfoAfter Map of ttps to its leader information fetched after sending
     *                         OffsetForLeaderEpoch requests.
     * @return Map of ttps to data loss info(if any)
     */
    private Map<TopicPartition, AffectedTierTopicPartitionInfo> findDataLoss(
            Map<TopicPartition, AffectedTierTopicPartitionInfo> ttpToValidate,
            final Map<TopicPartition, OffsetForLeaderEpochResponseData.EpochEndOffset> epochEndOffsetsResMap,
            final Map<TopicPartition, PartitionResult> leaderInfoBefore,
            final Map<TopicPartition, PartitionResult> leaderInfoAfter) {
        Map<TopicPartition, AffectedTierTopicPartitionInfo> ttpWithDataLoss = new HashMap<>();
        epochEndOffsetsResMap.forEach((ttp, epochEndOffset) -> {
            PartitionResult leaderBefore = leaderInfoBefore.get(ttp);
            PartitionResult leaderAfter = leaderInfoAfter.get(ttp);
            AffectedTierTopicPartitionInfo entry = ttpToValidate.get(ttp);
            OffsetAndEpoch offsetAndEpochByFtps = entry.maxLastMaterializedOffsetAndEpoch();
            OffsetAndEpoch ttpLeaderOffsetAndEpoch = new OffsetAndEpoch(epochEndOffset.endOffset(),
                    Optional.of(epochEndOffset.leaderEpoch()));

            // The result is only trusted if the leader id and epoch were the same before and after
            // the request. On a leader change no verdict is recorded for this round, and the
            // partition stays pending at the caller, so the next round asks the new leader.
            if (hasSameLeader(ttp, leaderBefore, leaderAfter)) {
                // The partition counts as lossy when the leader's epoch differs from the last
                // materialized epoch, or when the leader's end offset is not past the materialized
                // offset. For example, with materialized offset 100 at epoch 3, a reply of epoch 3
                // and end offset 101 is fine, while epoch 3 and end offset 100, or epoch 2 and any
                // offset, is data loss. A missing epoch on either side is compared as -1.
                boolean hasDataLoss = ttpLeaderOffsetAndEpoch.epoch().orElse(-1).intValue() !=
                        offsetAndEpochByFtps.epoch().orElse(-1).intValue() ||
                        epochEndOffset.endOffset() <= offsetAndEpochByFtps.offset();

                if (hasDataLoss) {
                    // Data loss detected as the epoch returned by the leader differs or the end offset
                    // returned by the leader is less than or equal to the currently materialized offset
                    AffectedTierTopicPartitionInfo affectedTtpInfo =
                            new AffectedTierTopicPartitionInfo(entry.maxLastMaterializedOffsetAndEpoch(),
                                    entry.maxLastMaterializedPartition(),
                                    entry.ftpsStatus(),
                                    entry.isLeader(),
                                    config.brokerId,
                                    ttpLeaderOffsetAndEpoch);
                    ttpWithDataLoss.put(ttp, affectedTtpInfo);
                    log.error("Data loss detected in tier topic partition: {}. " +
                                    "User partition where data loss was detected: {} " +
                                    "with FTPS last materialized OffsetAndEpoch: {}, " +
                                    "leader's response: {}",
                            ttp,
                            entry.maxLastMaterializedPartition(),
                            offsetAndEpochByFtps,
                            ttpLeaderOffsetAndEpoch);
                } else {
                    log.info("No data loss detected in tier topic partition: {}", ttp);
                }
            } else {
                log.warn("Can't validata data loss on tier topic partition: {} because leader " +
                        "has changed.", ttp);
            }
        });

        return ttpWithDataLoss;
    }

    private boolean shouldProcessLog(AbstractLog log,
                                     java.util.Set<TopicPartition> ttpAllowList) {
        // Ignore stray and deleted logs
        if (log.isStray() || log.isDeleted() || !log.topicIdPartition().isDefined()) {
            return false;
        }

        TierPartitionState ftps = log.tierPartitionState();
        Optional<TopicIdPartition> utp = ftps.topicIdPartition();
        OffsetAndEpoch lastMaterializedOffsetAndEpoch = ftps.lastLocalMaterializedSrcOffsetAndEpoch();
        // Ignore logs without a user partition or a materialized epoch.
        // Also ignore if the source offset is negative as this means that materialization has not started.
        if (!utp.isPresent() ||
                !lastMaterializedOffsetAndEpoch.epoch().isPresent() ||
                lastMaterializedOffsetAndEpoch.offset() < 0) {
            return false;
        }

        TopicPartition ttp = tierTopic.toTierTopicPartition(utp.get());
        // An empty ttpAllowList means that all tier topic partitions are processed.
        if (!ttpAllowList.isEmpty() && !ttpAllowList.contains(ttp)) {
            return false;
        }

        return true;
    }

    /**
     * Finds the max last materialized user partition(UTP) and offset for each tier topic
     * partition(TTP).
     *
     * @param ttpAllowList The ttp partition set to filter on
     * @return Map of ttp to UTP and its materialization information. Note that empty map will
     * be returned if no log in the logManager contains materialization related information.
     */
    private Map<TopicPartition, AffectedTierTopicPartitionInfo> getTierTopicMaxMaterializedInfoByUserPartition(
            java.util.Set<TopicPartition> ttpAllowList,
            Map<TopicPartition, Boolean> utpLeaderInfo) {
        Map<TopicPartition, AffectedTierTopicPartitionInfo> ttpToMaxMaterializedUtpInfo = new HashMap<>();
        replicaManager.logManager().allLogs().foreach(log -> {
            // UTPs that are not part of ttpAllowList are ignored.
            if (shouldProcessLog(log, ttpAllowList)) {
                TierPartitionState ftps = log.tierPartitionState();
                Optional<TopicIdPartition> utp = ftps.topicIdPartition();
                TopicPartition ttp = tierTopic.toTierTopicPartition(utp.get());

                AffectedTierTopicPartitionInfo prevEntry = ttpToMaxMaterializedUtpInfo.get(ttp);
                // Only the user partition with the highest materialized offset is kept per tier
                // topic partition. On a tie the first one seen is kept. That offset and epoch are
                // what get checked against the leader.
                if (prevEntry == null ||
                        ftps.lastLocalMaterializedSrcOffsetAndEpoch().offset() >
                                prevEntry.maxLastMaterializedOffsetAndEpoch().offset()) {
                    boolean isLeader = utpLeaderInfo.containsKey(utp.get().topicPartition());
                    ttpToMaxMaterializedUtpInfo.put(ttp,
                            new AffectedTierTopicPartitionInfo(ftps.lastLocalMaterializedSrcOffsetAndEpoch(),
                                    utp.get(),
                                    ftps.status(),
                                    isLeader,
                                    config.brokerId,
                                    OffsetAndEpoch.EMPTY));
                }
            }

            // Required for scala unit type.
            return null;
        });

        return ttpToMaxMaterializedUtpInfo;
    }

    private Map<TopicPartition, PartitionResult> getTierTopicPartitionLeaderInfo(
            ConfluentAdmin adminClient,
            java.util.Set<TopicPartition> targetTtpSet) {
        Map<TopicPartition, PartitionResult> partitionResults = new HashMap<>();
        ReplicaStatusResult replicaStatusResult =
                adminClient.replicaStatus(targetTtpSet, new ReplicaStatusOptions());
        replicaStatusResult.partitionResults().forEach((topicPartition, result) -> {
            PartitionResult partitionResult;
            try {
                partitionResult = result.get();
                final int leaderId = partitionResult.leaderId();
                final OptionalInt leaderEpoch = partitionResult.leaderEpoch();
                if (!isValidPartitionResult(partitionResult)) {
                    log.warn("Can't get leader info for tier topic partition {} due to " +
                                    "unexpected PartitionResult with leaderId: {} and " +
                                    "leaderEpoch: {}",
                            topicPartition, leaderId, leaderEpoch.orElse(-1));
                    // An invalid or failed lookup is left out of the map rather than stored as
                    // null.
                    partitionResult = null;
                }
            } catch (Exception e) {
                log.warn("Can't get leader info for tier topic partition {}", topicPartition, e);
                partitionResult = null;
            }
            if (partitionResult != null) {
                partitionResults.put(topicPartition, partitionResult);
            }
        });

        return partitionResults;
    }

    /**
     * Builds map of OffsetForLeaderEpoch requests grouped by leader.
     *
     * @param partitionToValidate Map of ttps to validate with its max materialized offset and epoch information
     * @param ttpLeaderInfo The leader info fetched for each input tiered topic partition
     * @return map of leader node to the input tiered partition's OffsetForLeaderEpoch request.
     * <p> Here is a sample configuration of leader ->
     * {
     * 1: {tier-topic-0 ->
     * OffsetForLeaderPartition(
     * partition=0,
     * currentLeaderEpoch=-1,
     * leaderEpoch= 1)
     * }
     * }
     */
    private Map<Integer, Map<TopicPartition, OffsetForLeaderEpochRequestData.OffsetForLeaderPartition>> buildOffsetForLeaderEpochRequests(
            Map<TopicPartition, AffectedTierTopicPartitionInfo> partitionToValidate,
            Map<TopicPartition, PartitionResult> ttpLeaderInfo) {
        Map<Integer, Map<TopicPartition, OffsetForLeaderEpochRequestData.OffsetForLeaderPartition>> requests =
                new HashMap<>();

        // This iterates the leader map, not the pending map. Pending partitions whose leader
        // lookup failed or was invalid get no request this round and wait for the refreshed leader
        // info.
        ttpLeaderInfo.forEach((ttp, partitionResult) -> {
            AffectedTierTopicPartitionInfo entry = partitionToValidate.get(ttp);

            if (entry != null) {
                // currentLeaderEpoch is left at its default of -1, so that the leader
                // doesn't throw FENCED_LEADER_EPOCH.
                OffsetForLeaderEpochRequestData.OffsetForLeaderPartition request =
                        new OffsetForLeaderEpochRequestData.OffsetForLeaderPartition()
                                .setPartition(ttp.partition())
                                .setLeaderEpoch(entry.maxLastMaterializedOffsetAndEpoch().epoch().get());

                // Requests are grouped per leader broker so that each broker gets one task and one
                // endpoint.
                requests
                        .computeIfAbsent(partitionResult.leaderId(), v -> new HashMap<>())
                        .put(ttp, request);
            }
        });

        return requests;
    }

    private Map<TopicIdPartition, AffectedUserTopicPartitionInfo> getAffectedUserPartitions(
            Map<TopicPartition, AffectedTierTopicPartitionInfo> dataLossPartitionEndOffset,
            Map<TopicPartition, Boolean> utpLeaderInfo) {
        // With no lossy tier topic partitions there is nothing to match, so the log scan is
        // skipped.
        if (dataLossPartitionEndOffset.isEmpty()) {
            log.debug("No tier topic partition has data loss, so no user partitions got " +
                    "affected.");
            return new HashMap<>();
        }

        Map<TopicIdPartition, AffectedUserTopicPartitionInfo> affectedUtps = new HashMap<>();
        replicaManager.logManager().allLogs().foreach(log -> {
            // No TTP filtering is expected while `shouldProcessLog()` check is done as this is called
            // once data loss has already been established for a TTP. All UTPs that are part of this
            // TTP and have materialization progress at or beyond the tier topic end offset are affected.
            if (shouldProcessLog(log, new HashSet<>())) {
                TierPartitionState ftps = log.tierPartitionState();
                OffsetAndEpoch lastMaterializedOffsetAndEpoch = ftps.lastLocalMaterializedSrcOffsetAndEpoch();
                Optional<TopicIdPartition> utp = ftps.topicIdPartition();
                TopicPartition ttp = tierTopic.toTierTopicPartition(utp.get());
                AffectedTierTopicPartitionInfo ttpInfo = dataLossPartitionEndOffset.get(ttp);
                boolean isLeader = utpLeaderInfo.containsKey(utp.get().topicPartition());

                if (ttpInfo != null &&
                    lastMaterializedOffsetAndEpoch.offset() >= ttpInfo.tierTopicEndOffsetAndEpoch().offset()) {
                    affectedUtps.put(utp.get(),
                        new AffectedUserTopicPartitionInfo(ttp.partition(),
                            lastMaterializedOffsetAndEpoch,
                            ftps.status(),
                            isLeader));
                }
            }

            // Required for scala unit type.
            return null;
        });

        return affectedUtps;
    }

    /**
     * This class holds the first fencing exception, if any, and the user partitions that were not
     * fenced.
     */
    static private class FencingError {
        final Exception exception;
        final java.util.Set<TopicIdPartition> failedUserPartitions;

        FencingError(Exception e, java.util.Set<TopicIdPartition> partitionsNotFenced) {
            this.exception = e;
            this.failedUserPartitions = partitionsNotFenced;
        }

        String errorMessage() {
            return String.format("Tier topic data loss fencing failed. Sample error: %s. " +
                    "Partitions not fenced: %s",
                    exception == null ? "<none>" : exception.getMessage(),
                    failedUserPartitions);
        }
    }

    private Optional<FencingError> fenceUserTopicPartitions(java.util.Set<TopicIdPartition> utpToFence,
                                                            Producer<byte[], byte[]> producer) {
        if (utpToFence.isEmpty()) {
            log.info("No user topic partitions to be fenced");
            return Optional.empty();
        }
        log.info("Fencing {} user topic partitions", utpToFence.size());

        java.util.Set<TopicIdPartition> remainingUtps = new HashSet<>(utpToFence);
        Exception sampleException = null;
        // Fencing continues past individual failures, keeping the first exception as a sample. On
        // shutdown it stops, and every user partition not yet fenced is reported as failed.
        for (TopicIdPartition utp : utpToFence) {
            if (shutdown.get()) {
                log.error("Can't fence user partition: {} because broker is shutting down.", utp);
                break;
            }

            try {
                RecoveryUtils.injectTierTopicEvent(producer,
                        new TierPartitionFence(utp, UUID.randomUUID(), false),
                        tierTopic.topicName(),
                        tierTopic.numPartitions().getAsInt());
            } catch (Exception e) {
                if (sampleException == null) {
                    sampleException = e;
                }
                continue;
            }

            remainingUtps.remove(utp);
        }

        // After a shutdown break there may be unfenced partitions without any exception, so the
        // error can carry a null sample.
        if (sampleException == null && remainingUtps.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new FencingError(sampleException, remainingUtps));
    }

    /**
     * This is a class based Callable implementation which handles grouping per leader's
     * OffsetForLeaderEpoch request and sending the request to the BrokerEndPoint.
     */
    class OffsetForLeaderEpochTask implements Callable<Map<TopicPartition, OffsetForLeaderEpochResponseData.EpochEndOffset>> {
        final int leaderId;
        final Map<TopicPartition, OffsetForLeaderEpochRequestData.OffsetForLeaderPartition> request;
        final Map<Integer, LeaderEndPoint> brokerToLeaderEndPointCache;

        OffsetForLeaderEpochTask(int leaderId,
                                 Map<TopicPartition, OffsetForLeaderEpochRequestData.OffsetForLeaderPartition> request,
                                 Map<Integer, LeaderEndPoint> brokerToLeaderEndPointCache) {
            this.leaderId = leaderId;
            this.request = request;
            this.brokerToLeaderEndPointCache = brokerToLeaderEndPointCache;
        }

        @Override
        public Map<TopicPartition, OffsetForLeaderEpochResponseData.EpochEndOffset> call() throws Exception {
            // config.brokerId is passed as the local node id when the endpoint is created.
            LeaderEndPoint leaderEndPoint = getLeaderEndPoint(config.brokerId,
                    leaderId,
                    brokerToLeaderEndPointCache);

            log.debug("Sending OffsetForLeaderEpoch request to node {} for {} partitions: {}",
                    leaderId,
                    request.size(),
                    request
            );
            Map<TopicPartition, OffsetForLeaderEpochResponseData.EpochEndOffset> result =
                    CollectionConverters.asJava(leaderEndPoint.fetchEpochEndOffsets(CollectionConverters.asScala(request)));

            log.debug("Completed OffsetForLeaderEpoch request to node {} " +
                            "for {} partitions: {}",
                    leaderId,
                    result.size(),
                    result);
            return result;
        }
    }

    private LeaderEndPoint getLeaderEndPoint(int nodeId,
                                             int leaderId,
                                             Map<Integer, LeaderEndPoint> brokerToLeaderEndPointCache) {
        // Each leader endpoint is created once per run and reused. The caller closes it.
        LeaderEndPoint leaderEndPoint = brokerToLeaderEndPointCache.get(leaderId);
        if (leaderEndPoint != null) {
            return leaderEndPoint;
        }

        leaderEndPoint = leaderEndpointSupplier.get(nodeId,
                leaderId,
                this.getClass().getSimpleName());
        brokerToLeaderEndPointCache.put(leaderId, leaderEndPoint);
        return leaderEndPoint;
    }
}
