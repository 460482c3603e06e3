/*
 * Records the order and sizes of the fragments in a combined object. fragmentStart derives each
 * fragment's offset by summing the sizes before it, and ObjectMetadata turns that start plus the
 * size into a byte range.
 */
package kafka.tier.store.objects.metadata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kafka.tier.store.objects.FragmentType;

/**
 * The layout of a combined SEGMENT_WITH_METADATA object: its fragments stored back to back, in the
 * order of the map, each with its size in bytes.
 */
public class SegmentAndMetadataLayout {
    private final Map<FragmentType, Long> fragmentSizes;

    public SegmentAndMetadataLayout(Map<FragmentType, Long> fragmentSizes) {
        // Copying into a LinkedHashMap keeps the caller's iteration order, which fixes the
        // offsets, and detaches the layout from later changes to the caller's map.
        this.fragmentSizes = Collections.unmodifiableMap(new LinkedHashMap<>(fragmentSizes));
    }

    public Map<FragmentType, Long> fragmentSizes() {
        return fragmentSizes;
    }

    /**
     * The byte offset at which the fragment starts within the combined object; empty when it is not in it.
     */
    public Optional<Long> fragmentStart(FragmentType fragmentType) {
        // For example, {SEGMENT=1000, OFFSET_INDEX=200, TIMESTAMP_INDEX=50} gives TIMESTAMP_INDEX
        // a start of 1200. The running sum is a long, so sizes past the int range still add up.
        long start = 0;
        for (Map.Entry<FragmentType, Long> entry : fragmentSizes.entrySet()) {
            if (entry.getKey() == fragmentType)
                return Optional.of(start);
            start += entry.getValue();
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        return fragmentSizes.equals(((SegmentAndMetadataLayout) o).fragmentSizes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fragmentSizes);
    }

    @Override
    public String toString() {
        return "SegmentAndMetadataLayout(" + fragmentSizes + ")";
    }
}
