/*
 * Opens S3AutoAbortingInputStream twice over a 10-byte body, reads 5 bytes and closes, so 5 bytes
 * are left unread each time. With 4 as the second constructor argument the HTTP request is
 * aborted. With 5 it is not, which puts the cut at unread bytes strictly greater than that
 * argument.
 */
package kafka.tier.store;

import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.ByteArrayInputStream;

import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rule that the object store's fetch jobs rest on: closing a fetched stream aborts the request only when
 * more than the threshold is left unread.
 */
public class TierObjectStoreRulesTest {
    @Test
    public void testClosingAbortsOnlyWhenMoreThanTheThresholdIsUnread() throws Exception {
        HttpGet request = new HttpGet("http://127.0.0.1/");
        S3AutoAbortingInputStream stream = new S3AutoAbortingInputStream(
                new S3ObjectInputStream(new ByteArrayInputStream(new byte[10]), request), 4, 10);
        assertEquals(5, stream.read(new byte[5]));
        stream.close();
        assertTrue(request.isAborted());

        request = new HttpGet("http://127.0.0.1/");
        ByteArrayInputStream body = new ByteArrayInputStream(new byte[10]);
        stream = new S3AutoAbortingInputStream(new S3ObjectInputStream(body, request), 5, 10);
        assertEquals(5, stream.read(new byte[5]));
        stream.close();
        assertFalse(request.isAborted());
        // ByteArrayInputStream.close does nothing, so 0 available means close read out the 5
        // remaining bytes instead of aborting the request.
        assertEquals(0, body.available());
    }
}
