/*
 * Reads a file like FileInputStream while passing the count of bytes each read returns to the
 * Throttler.
 */
package kafka.tier.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.kafka.storage.internals.utils.Throttler;

/**
 * A file stream that hands every read's byte count to the throttler, which sleeps when the upload
 * goes faster than its rate.
 */
public class ThrottledFileInputStream extends FileInputStream {
    private final Throttler throttler;

    public ThrottledFileInputStream(File file, Throttler throttler) throws FileNotFoundException {
        super(file);
        this.throttler = throttler;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // End of stream (-1) is not reported.
        if (b >= 0)
            throttler.maybeThrottle(1);
        return b;
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Routed through the three-argument read, so whole-array reads are throttled too and
        // counted only once.
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // Results of zero or -1 pass nothing to the throttler.
        if (n > 0)
            throttler.maybeThrottle(n);
        return n;
    }
}
