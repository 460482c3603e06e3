/*
 * Walks the segment entries of a tier state file one at a time, keeping its own read position.
 * FileTierPartitionState.iterator creates it at the first byte after the header.
 */
package kafka.tier.state;

import io.confluent.kafka.storage.checksum.CheckedFileIO;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kafka.tier.TopicIdPartition;
import kafka.tier.domain.TierObjectMetadata;

/**
 * Reads the segment entries of a tier state file in file order, from a position in its content to its end.
 */
public class FileTierPartitionIterator {
    private final TopicIdPartition topicIdPartition;
    private final CheckedFileIO file;
    /**
     * Advances past each entry as next reads it; hasNext compares it with the file's current size.
     */
    private long position;

    public FileTierPartitionIterator(TopicIdPartition topicIdPartition, CheckedFileIO file, long position) {
        this.topicIdPartition = topicIdPartition;
        this.file = file;
        this.position = position;
    }

    public boolean hasNext() throws IOException {
        return position < file.size();
    }

    public TierObjectMetadata next() throws IOException {
        ByteBuffer length = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        file.readFully(length, position);
        // Each entry is a 2-byte little-endian length followed by that many bytes. For a length of
        // 60 at position p, the entry fills p+2 to p+61 and the next one starts at p+62.
        ByteBuffer entry = ByteBuffer.allocate(length.getShort(0));
        file.readFully(entry, position + 2);
        position += 2 + entry.capacity();
        // flip makes the bytes just read readable from the start before they are decoded.
        return TierObjectMetadata.deserialize(topicIdPartition, entry.flip());
    }
}
