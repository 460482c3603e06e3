/*
 * Opens a tier state file and picks its format from the name ending. For ADLER files it shifts
 * every content position past the super block, so callers use the same content offsets in either
 * format. Writes mark the file dirty. Flush and close then rewrite the Adler32 of the whole
 * content and force the file, so the stored checksum is current only after one of them. open can
 * check that checksum before returning, and the static helpers map a path between the two name
 * endings, check that only one format is on disk, and migrate a file between formats.
 */
package io.confluent.kafka.storage.checksum;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.Adler32;

import org.apache.kafka.common.errors.MultiChecksumTypeException;
import org.apache.kafka.common.errors.OtherChecksumTypeException;

/**
 * A tier state file in the format that its name tells (see {@link Algorithm}). Positions and sizes are those
 * of the content, so both formats read and write alike.
 *
 * An ADLER file starts with a super block: its length (a short), the format version (a short), the Adler32
 * checksum of the content (an int), then padding up to the length. A NO_CHECKSUM file is the bare content.
 * The checksum is written on flush and on close.
 */
public class CheckedFileIO implements AutoCloseable {
    /**
     * Order of the super block's shorts and int; reading with the other order would show a wrong
     * length and checksum.
     */
    public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
    public static final short SUPER_BLOCK_VERSION = 1;
    public static final short DEFAULT_SUPER_BLOCK_LENGTH = 8;
    /**
     * Byte offset of the checksum inside the super block: after the 2-byte length and the 2-byte
     * version.
     */
    private static final int CHECKSUM_POSITION = 4;

    private final Path path;
    private final FileChannel channel;
    private final Algorithm algorithm;
    private final short superBlockLength;
    /**
     * Set by every write and by migrateFile; flush does nothing while it is false, so a file that
     * is only read is never rewritten or forced.
     */
    private boolean dirty = false;

    /**
     * The format comes from the path name alone, not from the file's bytes. An existing ADLER file
     * of 2 or more bytes keeps the length stored in its first two bytes. A new or shorter file
     * uses newSuperBlockLength, which is written on the first flush.
     */
    private CheckedFileIO(Path path, FileChannel channel, short newSuperBlockLength) throws IOException {
        this.path = path;
        this.channel = channel;
        this.algorithm = isValidPath(Algorithm.ADLER, path) ? Algorithm.ADLER : Algorithm.NO_CHECKSUM;
        if (algorithm == Algorithm.NO_CHECKSUM) {
            superBlockLength = 0;
        } else if (channel.size() >= 2) {
            ByteBuffer length = ByteBuffer.allocate(2).order(BYTE_ORDER);
            readFully(channel, length, 0);
            superBlockLength = length.getShort(0);
        } else {
            superBlockLength = newSuperBlockLength;
        }
    }

    public static CheckedFileIO open(Path path, OpenOption... options) throws IOException {
        return open(path, false, options);
    }

    /**
     * @param validate whether to check the content against its checksum before returning
     */
    public static CheckedFileIO open(Path path, boolean validate, OpenOption[] options) throws IOException {
        CheckedFileIO file = new CheckedFileIO(path, FileChannel.open(path, options), DEFAULT_SUPER_BLOCK_LENGTH);
        if (validate) {
            try {
                file.validate();
            } catch (IOException | RuntimeException e) {
                // Nothing was written, so the flush in close does nothing and only the channel is
                // closed before the failure is rethrown.
                file.close();
                throw e;
            }
        }
        return file;
    }

    /**
     * @return the size of the content
     */
    public long size() throws IOException {
        // Example: a 100-byte ADLER file with an 8-byte super block holds 92 bytes of content; a
        // new empty ADLER file would give -8, so the result is clamped to 0.
        return Math.max(0, channel.size() - superBlockLength);
    }

    /**
     * Reads from the content at the given position, as FileChannel.read does: -1 past the end.
     */
    public int read(ByteBuffer dst, long position) throws IOException {
        // Example: with an 8-byte super block, content position 10 is file position 18; a
        // NO_CHECKSUM file adds 0.
        return channel.read(dst, superBlockLength + position);
    }

    /**
     * Fills the buffer from the content at the given position, or throws EOFException at the end of the content.
     */
    public void readFully(ByteBuffer dst, long position) throws IOException {
        readFully(channel, dst, superBlockLength + position);
    }

    /**
     * Writes all of the buffer into the content at the given position.
     *
     * @return the number of bytes written
     */
    public int write(ByteBuffer src, long position) throws IOException {
        // Marked before writing, so a write that fails partway still gets a new checksum on the
        // next flush.
        dirty = true;
        int written = 0;
        while (src.hasRemaining())
            written += channel.write(src, superBlockLength + position + written);
        return written;
    }

    /**
     * Writes the super block of an ADLER file that was written to, then forces the file to disk.
     */
    public void flush() throws IOException {
        if (!dirty)
            return;
        if (algorithm == Algorithm.ADLER) {
            // The block is as long as the stored or chosen length; the bytes after the checksum
            // stay zero as padding.
            ByteBuffer superBlock = ByteBuffer.allocate(superBlockLength).order(BYTE_ORDER);
            superBlock.putShort(superBlockLength).putShort(SUPER_BLOCK_VERSION).putInt(checksum()).rewind();
            channel.write(superBlock, 0);
        }
        // force(true) also flushes file metadata, so the content and the new super block both
        // reach the disk before dirty is cleared.
        channel.force(true);
        dirty = false;
    }

    /**
     * Throws when the content of an ADLER file does not match the checksum in its super block.
     */
    public void validate() throws IOException {
        if (algorithm != Algorithm.ADLER)
            return;
        // A length under 8 can't hold the checksum, and one past the file end means the header is
        // cut short; in either case the stored checksum is not read.
        if (superBlockLength < DEFAULT_SUPER_BLOCK_LENGTH || superBlockLength > channel.size())
            throw new IOException("Invalid super block length " + superBlockLength + " in " + path);
        ByteBuffer stored = ByteBuffer.allocate(4).order(BYTE_ORDER);
        readFully(channel, stored, CHECKSUM_POSITION);
        int expected = stored.getInt(0);
        int actual = checksum();
        if (expected != actual)
            throw new IOException("Checksum mismatch in " + path + ": stored " + expected + ", computed " + actual);
    }

    /**
     * Reads the content in 64 KiB chunks from position 0 until read returns -1, one pass over the
     * file; the super block stores the low 32 bits of the Adler32 value.
     */
    private int checksum() throws IOException {
        Adler32 adler = new Adler32();
        ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
        long position = 0;
        int read;
        while ((read = read(buf, position)) > 0) {
            buf.flip();
            adler.update(buf);
            buf.clear();
            position += read;
        }
        return (int) adler.getValue();
    }

    @Override
    public void close() throws IOException {
        try {
            // Flushing first writes the checksum while the channel is still open; the finally
            // closes the channel even if flush throws.
            flush();
        } finally {
            channel.close();
        }
    }

    private static void readFully(FileChannel channel, ByteBuffer dst, long position) throws IOException {
        while (dst.hasRemaining()) {
            int read = channel.read(dst, position);
            if (read < 0)
                throw new EOFException("Unexpected end of file at position " + position);
            position += read;
        }
    }

    /**
     * @return whether the path has the name of a tier state file in the given format
     */
    public static boolean isValidPath(Algorithm algorithm, Path path) {
        return path.getFileName().toString().endsWith(algorithm.suffix);
    }

    /**
     * @return the given tier state file path, renamed to the given format
     * @throws IllegalArgumentException if the path is not a tier state file path
     */
    public static Path validPath(Algorithm algorithm, Path path) {
        // Example: dir/p.tierstate to ADLER gives dir/p.tierstate.adler, and dir/p.tierstate.adler
        // to NO_CHECKSUM gives dir/p.tierstate; resolveSibling keeps the directory.
        String name = path.getFileName().toString();
        // ADLER's suffix extends NO_CHECKSUM's, so it is looked for first.
        for (Algorithm format : new Algorithm[]{Algorithm.ADLER, Algorithm.NO_CHECKSUM}) {
            if (name.endsWith(format.suffix))
                return path.resolveSibling(name.substring(0, name.length() - format.suffix.length()) + algorithm.suffix);
        }
        throw new IllegalArgumentException("Not a tier state file path: " + path);
    }

    /**
     * Returns when the file exists in the given format only.
     *
     * @throws OtherChecksumTypeException if only the file in the other format exists
     * @throws MultiChecksumTypeException if the file exists in both formats
     * @throws FileNotFoundException if the file exists in neither format
     */
    public static void verifyOnlyValidFileExists(Algorithm algorithm, Path path) throws IOException {
        // Both names are derived from path, so it may name either format; a name with neither
        // ending throws IllegalArgumentException before any file is checked.
        Path validPath = validPath(algorithm, path);
        Algorithm other = algorithm == Algorithm.ADLER ? Algorithm.NO_CHECKSUM : Algorithm.ADLER;
        Path otherPath = validPath(other, path);
        boolean validExists = Files.exists(validPath);
        boolean otherExists = Files.exists(otherPath);
        // Checked first, so that both files existing is reported as such and not as the other
        // format alone.
        if (validExists && otherExists)
            throw new MultiChecksumTypeException("Both " + validPath + " and " + otherPath + " exist");
        if (otherExists)
            throw new OtherChecksumTypeException("Only " + otherPath + " exists, not " + validPath);
        if (!validExists)
            throw new FileNotFoundException("Neither " + validPath + " nor " + otherPath + " exists");
    }

    /**
     * Rewrites the content of the file at {@code from} in the format of {@code to}, then deletes {@code from}.
     *
     * @param superBlockLength the super block length, when {@code to} is an ADLER file
     */
    public static void migrateFile(Path from, Path to, short superBlockLength) throws IOException {
        // The source is validated on open, so a mismatching ADLER source throws before anything is
        // copied; CREATE_NEW makes the copy fail if to already exists rather than overwrite it.
        try (CheckedFileIO src = open(from, true, new OpenOption[]{StandardOpenOption.READ});
             CheckedFileIO dst = new CheckedFileIO(to, FileChannel.open(to, StandardOpenOption.CREATE_NEW,
                     StandardOpenOption.READ, StandardOpenOption.WRITE), superBlockLength)) {
            ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
            long position = 0;
            // Makes close write the super block even when the source is empty and the loop writes
            // nothing.
            dst.dirty = true;
            int read;
            while ((read = src.read(buf, position)) > 0) {
                buf.flip();
                // Content positions are the same in both files, and each side adds its own super
                // block length.
                dst.write(buf, position);
                buf.clear();
                position += read;
            }
        }
        // Resources close in reverse order, so dst is flushed and forced before src is closed;
        // from is deleted only if both closed without an exception, so a failed migration leaves
        // the source in place.
        Files.delete(from);
    }
}
