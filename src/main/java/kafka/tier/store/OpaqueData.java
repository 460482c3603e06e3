/*
 * Marker with no fields; the private constructor makes ZEROED its only instance, and toString
 * names it.
 */
package kafka.tier.store;

/**
 * Backend-specific data that prepPutSegment hands out for a segment upload and that is kept with the
 * segment's metadata. A backend that needs none hands out ZEROED.
 */
public final class OpaqueData {
    public static final OpaqueData ZEROED = new OpaqueData();

    private OpaqueData() {
    }

    @Override
    public String toString() {
        return "OpaqueData.ZEROED";
    }
}
