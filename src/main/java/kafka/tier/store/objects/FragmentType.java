/*
 * Names the pieces a reader can ask for. Every name matches an ObjectType constant, which
 * ObjectMetadata relies on when it converts with valueOf.
 */
package kafka.tier.store.objects;

/**
 * A piece of a tiered segment, or another object, that can be fetched from the object store on its own.
 */
public enum FragmentType {
    SEGMENT,
    OFFSET_INDEX,
    TIMESTAMP_INDEX,
    TRANSACTION_INDEX,
    PRODUCER_STATE,
    EPOCH_STATE,
    DA_OFFSET_MAP,
    HEALTH_CHECK;

    /**
     * @return true when getSnapshot refuses the fragment type: a segment is too large to be read into memory whole.
     */
    public static boolean checkGetSnapshotSupported(FragmentType fragmentType) {
        return fragmentType == SEGMENT;
    }
}
