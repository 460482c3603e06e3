/*
 * Value pair of an offset and an optional leader epoch, equal only when both fields match; EMPTY
 * marks that nothing has been materialized.
 */
package kafka.tier.state;

import java.util.Objects;
import java.util.Optional;

/**
 * An offset and the leader epoch it was written in, when known.
 */
public class OffsetAndEpoch {
    /**
     * Offset -1 with no epoch; Header stores a missing epoch as -1.
     */
    public static final OffsetAndEpoch EMPTY = new OffsetAndEpoch(-1L, Optional.empty());

    private final long offset;
    private final Optional<Integer> epoch;

    public OffsetAndEpoch(long offset, Optional<Integer> epoch) {
        this.offset = offset;
        this.epoch = epoch;
    }

    public long offset() {
        return offset;
    }

    public Optional<Integer> epoch() {
        return epoch;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // getClass rather than instanceof means an instance of a subclass is never equal to an
        // instance of this class.
        if (o == null || getClass() != o.getClass())
            return false;
        OffsetAndEpoch that = (OffsetAndEpoch) o;
        return offset == that.offset && epoch.equals(that.epoch);
    }

    @Override
    public int hashCode() {
        return Objects.hash(offset, epoch);
    }

    @Override
    public String toString() {
        return "OffsetAndEpoch(offset=" + offset + ", epoch=" + epoch + ")";
    }
}
