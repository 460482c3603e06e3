/*
 * Immutable holder of an S3 object version's id and its delete-marker and latest flags;
 * getVersionId is the VersionInformation accessor.
 */
package kafka.tier.store;

/**
 * A version of an S3 object, or a delete marker, as a version listing returns it.
 */
public class S3VersionInformation implements VersionInformation {
    private final String versionId;
    private final boolean isDeleteMarker;
    private final boolean isLatest;

    /**
     * Stores the values as given; the two flags are not checked against each other.
     */
    public S3VersionInformation(String versionId, boolean isDeleteMarker, boolean isLatest) {
        this.versionId = versionId;
        this.isDeleteMarker = isDeleteMarker;
        this.isLatest = isLatest;
    }

    @Override
    public String getVersionId() {
        return versionId;
    }

    public boolean isDeleteMarker() {
        return isDeleteMarker;
    }

    public boolean isLatest() {
        return isLatest;
    }

    @Override
    public String toString() {
        return "S3VersionInformation(versionId=" + versionId + ", isDeleteMarker=" + isDeleteMarker
                + ", isLatest=" + isLatest + ")";
    }
}
