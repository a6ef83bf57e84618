package app.gateway;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A request body of Content-Length bytes: ends after them, so the next request on the connection stays unread.
 * Closing it leaves the connection open.
 */
public final class FixedLengthInputStream extends InputStream {

    private final BufferedInputStream in;

    private long remaining;

    public FixedLengthInputStream(BufferedInputStream in, long length) {
        this.in = in;
        this.remaining = length;
    }

    @Override
    public final int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (this.remaining <= 0) {
            return -1;
        }
        int read = this.in.read(buffer, offset, (int) Math.min(length, this.remaining));
        // The client closed the connection before the declared length
        if (read < 0) {
            throw new IOException("unexpected end of body");
        }
        this.remaining -= read;
        return read;
    }
}
