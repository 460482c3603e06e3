// Stand-in for the broker's REST response to a tier topic head data loss detection request.
package io.confluent.rest;

import java.util.List;

/**
 * The outcome of a tier topic head data loss detection.
 */
public class TierTopicHeadDataLossDetectionResponse {
    public enum CompletionStatus {
        SUCCESS,
        FAILURE
    }

    private final String dataLossReportPath;
    private final CompletionStatus completionStatus;
    private final List<String> errorMessages;

    public TierTopicHeadDataLossDetectionResponse(String dataLossReportPath,
                                                  CompletionStatus completionStatus,
                                                  List<String> errorMessages) {
        this.dataLossReportPath = dataLossReportPath;
        this.completionStatus = completionStatus;
        this.errorMessages = errorMessages;
    }

    /**
     * @return the object store path of the uploaded report, empty when none was uploaded
     */
    public String dataLossReportPath() {
        return dataLossReportPath;
    }

    public CompletionStatus completionStatus() {
        return completionStatus;
    }

    public List<String> errorMessages() {
        return errorMessages;
    }

    @Override
    public String toString() {
        return "TierTopicHeadDataLossDetectionResponse(dataLossReportPath=" + dataLossReportPath +
            ", completionStatus=" + completionStatus + ", errorMessages=" + errorMessages + ")";
    }
}
