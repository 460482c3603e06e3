/*
 * S3 form of the auto-aborting stream, choosing how to drop a body that close decides not to
 * drain.
 */
package kafka.tier.store;

import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Aborts the HTTP request of an S3ObjectInputStream when too much of it is left unread on close; any
 * other stream (a body already held in memory) is simply closed.
 */
public class S3AutoAbortingInputStream extends AutoAbortingGenericInputStream {
    public S3AutoAbortingInputStream(InputStream inputStream, long autoAbortThresholdBytes, long streamSize) {
        super(inputStream, autoAbortThresholdBytes, streamSize);
    }

    @Override
    protected void abort() throws IOException {
        // Only the S3 stream type offers abort, which drops its HTTP request; a plain close is the
        // fallback for any other stream.
        if (inputStream instanceof S3ObjectInputStream)
            ((S3ObjectInputStream) inputStream).abort();
        else
            inputStream.close();
    }
}
