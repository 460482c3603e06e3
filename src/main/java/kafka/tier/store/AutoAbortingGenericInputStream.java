/*
 * Wraps the body stream of an object store object, forwarding reads while counting the bytes
 * delivered. On close it compares that count with the expected size given at construction to
 * decide between draining and aborting. Subclasses supply abort for their backend.
 */
package kafka.tier.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stream over an object's body that counts the bytes read. On close, when more than the threshold is
 * left unread, the underlying stream is aborted instead of drained; otherwise it is drained and closed,
 * so that its connection can be reused. close() throws nothing.
 */
public abstract class AutoAbortingGenericInputStream extends InputStream {
    private static final Logger log = LoggerFactory.getLogger(AutoAbortingGenericInputStream.class);

    protected final InputStream inputStream;
    private final long autoAbortThresholdBytes;
    private final long streamSize;
    /**
     * Only successful reads add to it; -1 at end of stream and zero-length reads leave it
     * unchanged.
     */
    private long bytesRead = 0;

    protected AutoAbortingGenericInputStream(InputStream inputStream, long autoAbortThresholdBytes, long streamSize) {
        this.inputStream = inputStream;
        this.autoAbortThresholdBytes = autoAbortThresholdBytes;
        this.streamSize = streamSize;
    }

    /**
     * Drops the underlying stream without reading the rest of it.
     */
    protected abstract void abort() throws IOException;

    @Override
    public int read() throws IOException {
        int b = inputStream.read();
        if (b >= 0)
            bytesRead++;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = inputStream.read(b, off, len);
        if (n > 0)
            bytesRead += n;
        return n;
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public void close() {
        try {
            // For a 1,000,000-byte object with 400,000 bytes read and a threshold of 500,000,
            // 600,000 bytes are left, so the stream is aborted; with 600,000 bytes read it would
            // be drained.
            if (streamSize - bytesRead > autoAbortThresholdBytes) {
                log.debug("Aborting stream with {} of {} bytes unread", streamSize - bytesRead, streamSize);
                abort();
            } else {
                // transferTo reads the rest into a discarding stream before the close.
                inputStream.transferTo(OutputStream.nullOutputStream());
                inputStream.close();
            }
        } catch (IOException e) {
            // IOExceptions are logged and swallowed, so close never passes one to its caller.
            log.warn("Failed to close object store stream", e);
        }
    }
}
