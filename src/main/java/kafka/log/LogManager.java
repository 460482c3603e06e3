/*
 * Builds one MergedLog per subdirectory of each log directory at construction, and records whether
 * every log directory held the clean shutdown marker at that moment; neither changes afterward.
 */
package kafka.log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import scala.collection.Iterable;
import scala.jdk.javaapi.CollectionConverters;

/**
 * The logs in this broker's log directories, one per partition directory.
 */
public class LogManager {
    /**
     * The marker file that a clean shutdown leaves in each log directory.
     */
    public static final String CLEAN_SHUTDOWN_FILE = ".kafka_cleanshutdown";

    private final List<AbstractLog> logs = new ArrayList<>();
    private final boolean hadCleanShutdown;

    /**
     * Loads the log of each partition directory in the log directories.
     */
    public LogManager(List<File> logDirs) throws IOException {
        boolean clean = true;
        for (File logDir : logDirs) {
            // Only subdirectories are listed; null means the path is not a readable directory, and
            // that fails the whole load.
            File[] dirs = logDir.listFiles(File::isDirectory);
            if (dirs == null)
                throw new IOException("Can't read log directory " + logDir);
            // One directory without the marker makes the result false; with no log directories it
            // stays true.
            clean &= new File(logDir, CLEAN_SHUTDOWN_FILE).exists();
            // Sorted, so logs appear in name order within each log directory, and log directories
            // follow the order of logDirs.
            Arrays.sort(dirs);
            for (File dir : dirs)
                logs.add(new MergedLog(dir));
        }
        this.hadCleanShutdown = clean;
    }

    public Iterable<AbstractLog> allLogs() {
        return CollectionConverters.asScala(logs);
    }

    /**
     * @return whether every log directory had the clean shutdown marker when the logs were loaded
     */
    public boolean hadCleanShutdown() {
        return hadCleanShutdown;
    }
}
