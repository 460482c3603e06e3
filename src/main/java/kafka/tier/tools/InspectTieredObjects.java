/*
 * Inspects tiered storage objects from the command line, with two subcommands chosen by the parsed
 * "option" value. "topic" reads the tier state file in one partition's log directory and keeps the
 * object metadata whose base offset falls in a requested range. It then builds an object store
 * client from a properties file, lists the versions of each fragment type of those objects, and
 * can download fragments of the first few into a local directory. "ftps" lists the snapshot
 * objects stored under a topic id and partition prefix. Two static fields carry state between
 * steps: topicId, set while reading the state file and used to name the download directory, and
 * backend, set when the store is built and used to close it afterwards.
 */
package kafka.tier.tools;

import io.confluent.kafka.storage.checksum.CheckedFileIO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import kafka.log.MergedLog;
import kafka.server.KafkaConfig;
import kafka.tier.TopicIdPartition;
import kafka.tier.domain.TierObjectMetadata;
import kafka.tier.exceptions.TierObjectStoreFatalException;
import kafka.tier.exceptions.TierObjectStoreRetriableException;
import kafka.tier.state.FileTierPartitionIterator;
import kafka.tier.state.FileTierPartitionState;
import kafka.tier.state.Header;
import kafka.tier.store.OpaqueData;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreConfig;
import kafka.tier.store.TierObjectStoreResponse;
import kafka.tier.store.TierObjectStoreUtils;
import kafka.tier.store.VersionInformation;
import kafka.tier.store.objects.FragmentType;
import kafka.tier.store.objects.metadata.DurabilityAuditsOffsetMapMetadata;
import kafka.tier.store.objects.metadata.ObjectMetadata;
import kafka.tier.store.objects.metadata.ObjectStoreMetadata;
import kafka.tier.store.objects.metadata.TierPartitionStateSnapshotMetadata;
import kafka.utils.CoreUtils;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;
import net.sourceforge.argparse4j.internal.HelpScreenException;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;

import static kafka.tier.tools.RecoveryUtils.makeArgument;

/**
 * Every member is static, and each run drives a single subcommand from main, so the shared static
 * fields hold values for that one run.
 */
public class InspectTieredObjects {
    private static final String LOG_DIR = "log.dir";
    private static final String LOG_DIR_DOC = "Fully qualified path for log directory where tier state file is located";
    private static final String START_OFFSET = "start.offset";
    private static final String START_OFFSET_DOC = "Starting base offset for the range of tiered objects to be inspected";
    private static final String END_OFFSET = "end.offset";
    private static final String END_OFFSET_DOC = "End offset for the range of tiered objects to be inspected";
    private static final String LOGGING_LEVEL = "logging.level";
    private static final String LOGGING_LEVEL_DOC = "Logging level for the tool. Valid values: SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST, ALL";
    private static final String GET_OBJECT = "get";
    private static final String GET_OBJECT_DOC = "Indicates whether the said range of objects need to be downloaded (max 5)";
    private static final int MAX_OBJECTS_TO_GET = 5;
    /**
     * Filled from the tier state file header in loadObjectMetadata and read by getObjects, so the
     * header must be read before any download. When the header is absent the metadata map is empty
     * and run returns before getObjects can see a null id.
     */
    private static UUID topicId;
    /**
     * Downloaded fragments go under this root, in a subdirectory named by the base64 form of
     * topicId.
     */
    private static final String OUTPUT_ROOT_DIR = "/tmp";
    /**
     * Used for tier.config when that argument is omitted, in both subcommands.
     */
    private static final String DEFAULT_KAFKA_PROPS_FILE = "/mnt/config/kafka.properties";
    /**
     * Assigned by getObjectStore and passed to TierObjectStoreFactory.closeBackendInstance in
     * run's finally blocks, so the store must be created before that close can name the right
     * backend.
     */
    private static TierObjectStore.Backend backend = null;
    private static final String PARTITION = "partition";
    private static final String PARTITION_DOC = "partition id within given topic for which we want to retrieve ftps file";
    private static final String TOPIC_ID = "topic.id";
    private static final String TOPIC_ID_DOC = "Topic id for which we want to retrieve ftps file";

    /**
     * Both listSegments and getObjects visit these types in this order for every object.
     * DA_OFFSET_MAP is the one type whose location is built from a
     * DurabilityAuditsOffsetMapMetadata rather than from the object metadata itself.
     */
    private static final List<FragmentType> FRAGMENT_TYPES_OF_INTEREST = Arrays.asList(
            FragmentType.SEGMENT, FragmentType.OFFSET_INDEX, FragmentType.TIMESTAMP_INDEX, FragmentType.TRANSACTION_INDEX,
            FragmentType.PRODUCER_STATE, FragmentType.EPOCH_STATE, FragmentType.DA_OFFSET_MAP);

    private static final Logger LOGGER = Logger.getLogger(InspectTieredObjects.class.getSimpleName());

    /**
     * The subparser name is stored under "option", which run switches on. For "topic", only
     * log.dir and start.offset are required; end.offset has no default here and run fills it in
     * from start.offset.
     */
    private static ArgumentParser createArgParser() {
        ArgumentParser parser = ArgumentParsers.newArgumentParser(InspectTieredObjects.class.getName())
            .defaultHelp(true)
            .description("Provides facilities to \n" +
                    "1. check the existence and / or to download tiered objects based on topic-partition \n" +
                    "2. Retrieve FTPS snapshot related files");
        Subparsers subParsers = parser.addSubparsers().dest("option").help("valid options: topic, ftps");
        Subparser topicParser = subParsers.addParser("topic").help("Retrieve topic related files like log segment and other index files");
        topicParser.addArgument(makeArgument("tier.config"))
            .dest("tier.config")
            .type(String.class)
            .required(false)
            .setDefault(DEFAULT_KAFKA_PROPS_FILE)
            .help("The path to a configuration file containing the required properties");
        topicParser.addArgument(makeArgument(LOG_DIR))
            .dest(LOG_DIR)
            .type(String.class)
            .required(true)
            .help(LOG_DIR_DOC);
        topicParser.addArgument(makeArgument(START_OFFSET))
            .dest(START_OFFSET)
            .type(String.class)
            .required(true)
            .help(START_OFFSET_DOC);
        topicParser.addArgument(makeArgument(END_OFFSET))
            .dest(END_OFFSET)
            .type(String.class)
            .required(false)
            .help(END_OFFSET_DOC);
        topicParser.addArgument(makeArgument(GET_OBJECT))
            .dest(GET_OBJECT)
            .type(Boolean.class)
            .required(false)
            .setDefault(false)
            .help(GET_OBJECT_DOC);
        topicParser.addArgument(makeArgument(LOGGING_LEVEL))
            .dest(LOGGING_LEVEL)
            .type(String.class)
            .required(false)
            .setDefault("INFO")
            .help(LOGGING_LEVEL_DOC);
        Subparser ftpsParser = subParsers.addParser("ftps").help("Retrieve FTPS snapshot related files");
        ftpsParser.addArgument(makeArgument("tier.config"))
                .dest("tier.config")
                .type(String.class)
                .required(false)
                .setDefault(DEFAULT_KAFKA_PROPS_FILE)
                .help("The path to a configuration file containing the required properties");
        ftpsParser.addArgument(makeArgument(TOPIC_ID))
                .dest(TOPIC_ID)
                .type(String.class)
                .required(true)
                .setDefault(false)
                .help(TOPIC_ID_DOC);
        ftpsParser.addArgument(makeArgument(PARTITION))
                .dest(PARTITION)
                .type(String.class)
                .required(true)
                .setDefault(false)
                .help(PARTITION_DOC);
        ftpsParser.addArgument(makeArgument(LOGGING_LEVEL))
                .dest(LOGGING_LEVEL)
                .type(String.class)
                .required(false)
                .setDefault("INFO")
                .help(LOGGING_LEVEL_DOC);
        return parser;
    }

    /**
     * Enum.valueOf throws if the backend property is missing (NullPointerException) or does not
     * name a Backend constant (IllegalArgumentException), so a bad config stops the tool before
     * any store is created. The chosen backend is kept in the static field for the later close.
     */
    private static TierObjectStore getObjectStore(Time time, Properties props) {
        backend = TierObjectStore.Backend.valueOf(
            props.getProperty(KafkaConfig.TierBackendProp()));
        TierObjectStoreConfig config =
            TierObjectStoreUtils.generateBackendConfig(
                backend,
                props);
        return TierObjectStoreFactory.getObjectStoreInstance(
            time,
            backend,
            config);
    }

    /**
     * Returns a TreeMap so callers walk objects in ascending base-offset order. Entries below
     * startOffset are skipped and the loop stops at the first one above endOffset, so later
     * entries are never read. For example, with start 100, end 300 and entries at 0, 100, 200, 350
     * and 400, the map holds 100 and 200 and reading stops at 350. A repeated base offset keeps
     * the entry read last.
     */
    private static Map<Long, ObjectMetadata> loadObjectMetadata(
            TopicPartition topicPartition,
            File tierStateFile,
            Long startOffset,
            Long endOffset
    ) throws IOException {
        Map<Long, ObjectMetadata> offsetToObjectMetadata = new TreeMap<>();
        try (CheckedFileIO fileChannel = CheckedFileIO.open(tierStateFile.toPath(),
                StandardOpenOption.READ)) {
            // Both an absent header and an absent iterator give an empty map rather than an
            // exception, and run treats an empty map as nothing to inspect.
            Optional<Header> headerOpt = FileTierPartitionState.readHeader(fileChannel);
            if (!headerOpt.isPresent()) {
                LOGGER.severe("Empty header at the tier state file");
                return offsetToObjectMetadata;
            }
            topicId = headerOpt.get().topicId();
            LOGGER.fine("====== Printing header ======\n" + headerOpt.get());
            Optional<FileTierPartitionIterator> iteratorOpt =
                FileTierPartitionState.iterator(topicPartition, fileChannel);
            if (!iteratorOpt.isPresent()) {
                LOGGER.warning("Empty tier state file");
                return offsetToObjectMetadata;
            }
            while (iteratorOpt.get().hasNext()) {
                TierObjectMetadata metadata = iteratorOpt.get().next();
                if (metadata.baseOffset() < startOffset) {
                    continue;
                } else if (metadata.baseOffset() > endOffset) {
                    break;
                } else {
                    offsetToObjectMetadata.put(
                        metadata.baseOffset(),
                        new ObjectMetadata(
                            metadata.topicIdPartition(),
                            metadata.objectId(),
                            metadata.tierEpoch(),
                            metadata.baseOffset(),
                            metadata.hasAbortedTxns(),
                            metadata.hasProducerState(),
                            metadata.hasEpochState(),
                            OpaqueData.ZEROED,
                            metadata.segmentAndMetadataLayout()));
                }
            }
        }  catch (IOException e) {
            LOGGER.severe("IO Exception while reading tier state file");
            // Logged and rethrown, so the caller still fails. objectMetadata then logs its own
            // message for the same failure.
            throw e;
        }
        return offsetToObjectMetadata;
    }

    /**
     * The topic partition comes from the directory's name. The first regular file that MergedLog
     * recognises as a tier state file is used, in whatever order listFiles returns them. If no
     * such file exists, an IllegalArgumentException is thrown rather than an empty map returned.
     */
    private static Map<Long, ObjectMetadata> objectMetadata(
            String logDir, Long startOffset, Long endOffset) throws IOException {
        File dir = new File(logDir);
        TopicPartition topicPartition =
            MergedLog.parseTopicPartitionName(dir);
        LOGGER.info("====== TopicPartition " + topicPartition + " ======");
        Optional<File> tierStateFile = Arrays
            .stream(dir.listFiles())
            .filter(f -> f.isFile() && MergedLog.isTierStateFile(f))
            .findFirst();
        if (!tierStateFile.isPresent()) {
            throw new IllegalArgumentException("No Tier state file found at the log directory");
        }
        try {
            Map<Long, ObjectMetadata> offsetToObjectMetadata =
                loadObjectMetadata(topicPartition, tierStateFile.get(), startOffset, endOffset);
            LOGGER.fine("====== Base Offset -> Key for the segment file ======");
            // Only at FINE level, logs each base offset with the path of its segment fragment,
            // which lets the range be checked before any store call.
            offsetToObjectMetadata.forEach((key, value) ->
                LOGGER.fine(
                    key.toString()
                    + " -> "
                    + value.toFragmentLocation("", FragmentType.SEGMENT).get().objectPath()));
            return offsetToObjectMetadata;
        } catch (IOException e) {
            LOGGER.severe("IO Exception while reading tier state file");
            throw e;
        }
    }

    /**
     * Utils.loadProps is given the store's required property names and fails with IOException when
     * it cannot load them; that error is logged and rethrown. The GCS prefix property is then
     * overwritten with an empty value before the store is built.
     */
    private static TierObjectStore objectStore(String objectStoreConfigFile) throws IOException {
        Properties props;
        try {
            props = Utils.loadProps(objectStoreConfigFile, TierObjectStoreUtils.OBJECT_STORE_REQUIRED_PROPERTIES);
        } catch (IOException e) {
            LOGGER.severe("Can not load object store properties from file: " + objectStoreConfigFile);
            throw e;
        }
        props.put(KafkaConfig.TierGcsPrefixProp(), "");
        LOGGER.fine("====== Loaded the following properties to access object store ======");
        // Every loaded property, including any credentials in the file, is printed when the level
        // is FINE or lower.
        props.forEach((k, v) -> LOGGER.fine(k + " -> " + v));
        TierObjectStore objectStore = getObjectStore(Time.SYSTEM, props);
        LOGGER.info("Successfully created an instance to object store. Backend: " + objectStore.getBackend().getName());
        return objectStore;
    }

    /**
     * Makes one listObject call per object and fragment type, passing true, whereas the ftps path
     * passes false. Each returned key is printed with its versions indented beneath it.
     */
    private static void listSegments(
            TierObjectStore objectStore,
            Map<Long, ObjectMetadata> offsetToObjectMetadata) {
        LOGGER.info("====== Printing blobs contained in each of the objects from the input range ======");
        offsetToObjectMetadata.forEach((offset, objectMetadata) -> {
            FRAGMENT_TYPES_OF_INTEREST.forEach(fragmentType -> {
                ObjectStoreMetadata metadata = objectMetadata;
                if (fragmentType.equals(FragmentType.DA_OFFSET_MAP)) {
                    metadata = new DurabilityAuditsOffsetMapMetadata(objectMetadata.topicIdPartition(), objectMetadata.objectId());
                }
                Map<String, List<VersionInformation>> allVersions =
                    objectStore.listObject(metadata.toFragmentLocation("", fragmentType).get().objectPath(), true);
                allVersions.forEach((key, versions) -> {
                    LOGGER.info(key);
                    versions.forEach(v -> LOGGER.info("\t\t" + v.toString()));
                });
                // Pauses 100 ms after each listing, so three objects with seven fragment types
                // each add about 2.1 s. An interrupt is turned into a RuntimeException that ends
                // the tool.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException("Thread interrupted during sleep. Will exit", e);
                }
            });
        });
    }

    /**
     * Because the map is a TreeMap, limit keeps the five lowest base offsets in the range. Each
     * fragment is written under its own file name, the last component of its object path. A failed
     * fragment is logged and the loop moves on to the next one.
     */
    private static void getObjects(
            TierObjectStore objectStore,
            Map<Long, ObjectMetadata> offsetToObjectMetadata) {
        LOGGER.info("====== Get blobs from the first "
            + MAX_OBJECTS_TO_GET
            + " objects in the input range ======");
        Path outDir = Paths.get(OUTPUT_ROOT_DIR, CoreUtils.uuidToBase64(topicId));
        // Files.createDirectory fails when the directory already exists or its parent is missing.
        // In that case the method logs and returns without downloading anything, so a second
        // download for the same topic needs the old directory removed first.
        try {
            Files.createDirectory(outDir);
        } catch (IOException e) {
            LOGGER.severe("Could not create directory " + outDir + " " + e);
            return;
        }
        offsetToObjectMetadata.entrySet().stream().limit(MAX_OBJECTS_TO_GET).forEach(e -> {
            FRAGMENT_TYPES_OF_INTEREST.forEach(fragmentType -> {
                ObjectStoreMetadata metadata = e.getValue();
                if (fragmentType.equals(FragmentType.DA_OFFSET_MAP)) {
                    metadata = new DurabilityAuditsOffsetMapMetadata(e.getValue().topicIdPartition(), e.getValue().objectId());
                }
                LOGGER.fine("Get blob: "
                    + metadata.toFragmentLocation("", fragmentType).get().objectPath());
                // try-with-resources closes each response after its stream is copied or a fetch
                // fails. Retriable, fatal and IO failures are only logged, so one missing fragment
                // does not stop the others.
                try (TierObjectStoreResponse response =
                    objectStore.getObjectStoreFragment(metadata, fragmentType)) {
                    InputStream stream = response.getInputStream();
                    String filename = Paths.get(
                        metadata.toFragmentLocation("", fragmentType).get().objectPath()).getFileName().toString();
                    Path outFile = Paths.get(outDir.toString(), filename);
                    LOGGER.fine("Write out to: " + outFile);
                    // REPLACE_EXISTING lets two fragments with the same file name overwrite each
                    // other; the one fetched last survives.
                    Files.copy(stream, outFile, StandardCopyOption.REPLACE_EXISTING);
                    LOGGER.info("Successfully copied the blob to " + outFile);
                } catch (TierObjectStoreRetriableException ex) {
                    LOGGER.warning(String.format(
                            "Retriable exception while fetching %s. Exception: %s",
                            metadata.toFragmentLocation("", fragmentType).get().objectPath(), ex));
                } catch (TierObjectStoreFatalException ex) {
                    LOGGER.severe(String.format(
                            "Fatal exception while fetching %s. Exception: %s",
                            metadata.toFragmentLocation("", fragmentType).get().objectPath(), ex));
                } catch (IOException ex) {
                    LOGGER.warning(String.format(
                            "IOException while fetching %s. Exception: %s",
                            metadata.toFragmentLocation("", fragmentType).get().objectPath(), ex));
                }
                // Uses the same 100 ms pause and interrupt handling as listSegments, applied once
                // per fragment fetch attempt.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    throw new RuntimeException("Thread interrupted during sleep. Will exit", ex);
                }
            });
        });
    }

    /**
     * Level.parse throws IllegalArgumentException for a name it does not recognise, so the
     * logging.level argument is effectively validated here. Parent handlers are turned off so each
     * record is printed once, through this handler only. The formatter prints the level padded to
     * seven characters, then the message.
     */
    private static void setupLogger(String level) {
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new SimpleFormatter() {
            private static final String format = "[%1$-7s] %2$s %n";

            @Override
            public synchronized String format(LogRecord lr) {
                return String.format(format, lr.getLevel().getLocalizedName(), lr.getMessage());
            }
        });
        // Both the handler and the logger get the level: the logger filters records before they
        // reach the handler, and the handler filters again.
        handler.setLevel(Level.parse(level));
        LOGGER.addHandler(handler);
        LOGGER.setUseParentHandlers(false);
        LOGGER.setLevel(Level.parse(level));
    }

    /**
     * Logging is set up first so that later steps log at the requested level. For "topic", the
     * object store is built only after metadata is found.
     */
    private static void run(Namespace args) throws IOException {
        switch (args.getString("option")) {
            case "topic":
                String objectStoreConfigFile = args.getString("tier.config").trim();
                String logDir = args.getString(LOG_DIR).trim();
                Long startOffset = Long.parseLong(args.getString(START_OFFSET));
                String endOffsetStr = args.getString(END_OFFSET);
                // With no end offset, the range shrinks to one value: start 500 alone selects only
                // an object whose base offset is exactly 500.
                if (endOffsetStr == null || endOffsetStr.isEmpty()) {
                    endOffsetStr = args.getString(START_OFFSET);
                }
                Long endOffset = Long.parseLong(endOffsetStr);
                boolean getObjects = args.getBoolean(GET_OBJECT);
                String loggingLevel =
                        args.getString(LOGGING_LEVEL);
                setupLogger(loggingLevel);
                Map<Long, ObjectMetadata> offsetToObjectMetadata = objectMetadata(logDir, startOffset, endOffset);
                // Returning here skips creating the store, so no backend instance is opened and
                // none needs closing.
                if (offsetToObjectMetadata.isEmpty()) {
                    LOGGER.warning("No tier metadata for the offset range");
                    return;
                }
                TierObjectStore objectStore = objectStore(objectStoreConfigFile);
                // The finally block closes the backend even when listing or downloading throws.
                try {
                    listSegments(objectStore, offsetToObjectMetadata);
                    if (getObjects) {
                        getObjects(objectStore, offsetToObjectMetadata);
                    }
                } finally {
                    TierObjectStoreFactory.closeBackendInstance(backend);
                }
                break;
            case "ftps":
                String ftpsObjectStoreFile = args.getString("tier.config").trim();
                String topicIdBase64 = args.getString(TOPIC_ID);
                String partition = args.getString(PARTITION);
                String ftpsLoggingLevel = args.getString(LOGGING_LEVEL);
                setupLogger(ftpsLoggingLevel);
                TierObjectStore ftpsObjectStore = objectStore(ftpsObjectStoreFile);
                try {
                    // The topic id is decoded from base64 and paired with an empty topic name.
                    // pathPrefix then builds the listing prefix from that TopicIdPartition.
                    UUID topicId = CoreUtils.uuidFromBase64(topicIdBase64);
                    int partitionId = Integer.parseInt(partition);
                    TopicIdPartition topicIdPartition = new TopicIdPartition("", topicId, partitionId);
                    String snapshotPrefix = TierPartitionStateSnapshotMetadata.pathPrefix("", topicIdPartition);
                    Map<String, List<VersionInformation>> allSnapshotPaths = ftpsObjectStore.listObject(snapshotPrefix, false);
                    LOGGER.info("====== Printing all snapshot files for given TopicPartition ======");
                    allSnapshotPaths.forEach((key, versions) -> {
                        LOGGER.info(key);
                        versions.forEach(v -> LOGGER.info("\t\t" + v.toString()));
                    });
                } finally {
                    // Close the instance of object store once done.
                    TierObjectStoreFactory.closeBackendInstance(backend);
                }
                break;
        }
    }

    /**
     * handleError reports a parse failure. A help request also arrives as an exception but is not
     * rethrown, so printing help ends the tool without an error, while other parse errors
     * propagate out of main.
     */
    public static void main(String[] args) throws Exception {
        ArgumentParser parser = createArgParser();
        try {
            run(parser.parseArgs(args));
        } catch (ArgumentParserException e) {
            parser.handleError(e);
            if (!(e instanceof HelpScreenException)) {
                throw e;
            }
        }
    }
}
