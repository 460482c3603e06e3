/*
 * Contract that every stored thing implements, so the object store can name its objects and find
 * its fragments without knowing the concrete kind. The default objectMetadata supplies the user
 * metadata written with each object.
 */
package kafka.tier.store.objects.metadata;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kafka.tier.store.objects.FragmentLocation;
import kafka.tier.store.objects.FragmentType;
import kafka.tier.store.objects.ObjectType;

/**
 * What the object store knows of the objects it keeps for one thing (a segment, a health probe...): the
 * key of each of its objects, and where each of its fragments is kept.
 */
public interface ObjectStoreMetadata {
    /**
     * The key of this thing's object of the given type under the store's key prefix.
     */
    String toPath(String prefix, ObjectType objectType);

    /**
     * Where the fragment is kept; its objectPath() names the same key as TierObjectStoreUtils.keyPath.
     * Empty when this thing has no fragment of that type.
     */
    Optional<FragmentLocation> toFragmentLocation(String prefix, FragmentType fragmentType);

    /**
     * The user metadata stored with each object. The map is the caller's to change.
     */
    default Map<String, String> objectMetadata(Optional<String> clusterIdOpt, Optional<Integer> brokerIdOpt) {
        // A fresh HashMap on each call, so one caller's changes never show in another's map. An
        // absent id leaves its entry out, so with both ids empty the map is empty.
        Map<String, String> metadata = new HashMap<>();
        clusterIdOpt.ifPresent(clusterId -> metadata.put("cluster-id", clusterId));
        brokerIdOpt.ifPresent(brokerId -> metadata.put("broker-id", String.valueOf(brokerId)));
        return metadata;
    }
}
