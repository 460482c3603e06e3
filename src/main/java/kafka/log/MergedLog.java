package kafka.log;

import io.confluent.kafka.storage.checksum.Algorithm;
import io.confluent.kafka.storage.checksum.CheckedFileIO;

import java.io.File;

import org.apache.kafka.common.TopicPartition;

/**
 * The log of a partition, in its "topic-partition" directory.
 */
public class MergedLog {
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
        int index = name.lastIndexOf('-');
        if (index <= 0)
            throw new IllegalArgumentException("Log directory name is not topic-partition: " + dir);
        return new TopicPartition(name.substring(0, index), Integer.parseInt(name.substring(index + 1)));
    }
}
