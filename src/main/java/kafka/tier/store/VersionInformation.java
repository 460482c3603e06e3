/*
 * Identifies one stored version of an object, for stores that keep several versions.
 */
package kafka.tier.store;

/**
 * One stored version of an object.
 */
public interface VersionInformation {
    String getVersionId();
}
