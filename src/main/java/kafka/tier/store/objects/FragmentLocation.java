/*
 * Immutable value telling a reader which key to fetch and, through the offsets, which bytes of it;
 * built by ObjectStoreMetadata.toFragmentLocation.
 */
package kafka.tier.store.objects;

/**
 * Where a fragment is kept: the key of its object and, for a fragment within a combined object, its byte
 * range [byteOffsetStart, byteOffsetEndExclusive). Both bounds are null for a whole object.
 */
public class FragmentLocation {
    private final String objectPath;
    private final ObjectType objectType;
    /**
     * Boxed Long so that null can mean no range. For a range, the length is end minus start: 100
     * and 250 give 150 bytes.
     */
    private final Long byteOffsetStart;
    private final Long byteOffsetEndExclusive;

    public FragmentLocation(String objectPath, ObjectType objectType, Long byteOffsetStart, Long byteOffsetEndExclusive) {
        this.objectPath = objectPath;
        this.objectType = objectType;
        this.byteOffsetStart = byteOffsetStart;
        this.byteOffsetEndExclusive = byteOffsetEndExclusive;
    }

    public String objectPath() {
        return objectPath;
    }

    public ObjectType objectType() {
        return objectType;
    }

    public Long byteOffsetStart() {
        return byteOffsetStart;
    }

    public Long byteOffsetEndExclusive() {
        return byteOffsetEndExclusive;
    }
}
