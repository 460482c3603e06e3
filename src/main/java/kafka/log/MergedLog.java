/*
 * Derives the partition from the directory name, cutting a trailing ".id-delete" or ".id-stray"
 * part first. Deletion and stray status are read from the name on each call. The topic id comes
 * from the tier partition state when that state has one.
 */
package kafka.log;

import io.confluent.kafka.storage.checksum.Algorithm;
import io.confluent.kafka.storage.checksum.CheckedFileIO;

import java.io.File;
import java.io.IOException;

import kafka.tier.TopicIdPartition;
import kafka.tier.state.FileTierPartitionState;
import kafka.tier.state.TierPartitionState;

import org.apache.kafka.common.TopicPartition;

import scala.Option;

/**
 * The log of a partition, in its "topic-partition" directory, with the tier state of that directory's
 * tier state file. A directory renamed for deletion, or left by a partition that this broker no longer
 * hosts, is named "topic-partition.id-delete" or "topic-partition.id-stray".
 */
public class MergedLog extends AbstractLog {
    public static final String DELETE_DIR_SUFFIX = "-delete";
    public static final String STRAY_DIR_SUFFIX = "-stray";

    private final File dir;
    private final TopicPartition topicPartition;
    private final FileTierPartitionState tierPartitionState;

    /**
     * Loads the log of the partition directory; its tier state file is kept in the ADLER format.
     */
    public MergedLog(File dir) throws IOException {
        this.dir = dir;
        String name = dir.getName();
        // dir is assigned first because isDeleted and isStray read it. Example:
        // orders-3.abc-delete becomes orders-3; the cut is at the last '.', so dots in the topic
        // name survive.
        if (isDeleted() || isStray())
            name = name.substring(0, name.lastIndexOf('.'));
        // new File(name) only carries the name to parseTopicPartitionName.
        this.topicPartition = parseTopicPartitionName(new File(name));
        this.tierPartitionState = new FileTierPartitionState(dir, topicPartition, Algorithm.ADLER);
    }

    @Override
    public TopicPartition topicPartition() {
        return topicPartition;
    }

    @Override
    public boolean isStray() {
        return dir.getName().endsWith(STRAY_DIR_SUFFIX);
    }

    @Override
    public boolean isDeleted() {
        return dir.getName().endsWith(DELETE_DIR_SUFFIX);
    }

    @Override
    public Option<TopicIdPartition> topicIdPartition() {
        // An empty Optional becomes null, and Option.apply(null) gives None.
        return Option.apply(tierPartitionState.topicIdPartition().orElse(null));
    }

    @Override
    public TierPartitionState tierPartitionState() {
        return tierPartitionState;
    }

    /**
     * @return whether the file is named as a tier state file, in either format
     */
    public static boolean isTierStateFile(File file) {
        return CheckedFileIO.isValidPath(Algorithm.ADLER, file.toPath())
                || CheckedFileIO.isValidPath(Algorithm.NO_CHECKSUM, file.toPath());
    }

    /**
     * Parses a log directory named "topic-partition"; the topic may contain '-'.
     */
    public static TopicPartition parseTopicPartitionName(File dir) {
        String name = dir.getName();
        // The last '-' splits the name, so my-topic-12 gives topic my-topic and partition 12. A
        // name with no '-' or a leading one throws, and a non-numeric partition makes
        // Integer.parseInt throw NumberFormatException.
        int index = name.lastIndexOf('-');
        if (index <= 0)
            throw new IllegalArgumentException("Log directory name is not topic-partition: " + dir);
        return new TopicPartition(name.substring(0, index), Integer.parseInt(name.substring(index + 1)));
    }
}
