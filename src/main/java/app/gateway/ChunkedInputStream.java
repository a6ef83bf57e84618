package app.gateway;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.support.CommonUtils;

/**
 * Decodes a chunked request body: hex size lines (extensions after ';' ignored), data, and after the last
 * (zero) chunk the trailer lines up to the blank line. Closing it leaves the connection open.
 */
public final class ChunkedInputStream extends InputStream {

    private final BufferedInputStream in;

    // Bytes left in the current chunk; 0 before a size line, -1 after the last chunk.
    private long remaining;

    public ChunkedInputStream(BufferedInputStream in) {
        this.in = in;
    }

    @Override
    public final int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (this.remaining == 0) {
            nextChunk();
        }
        if (this.remaining < 0) {
            return -1;
        }
        int read = this.in.read(buffer, offset, (int) Math.min(length, this.remaining));
        if (read < 0) {
            throw new IOException("unexpected end of chunk");
        }
        this.remaining -= read;
        // The CRLF after the chunk data is consumed here
        if (this.remaining == 0 && CommonUtils.readAsciiLine(this.in) == null) {
            throw new IOException("unexpected end of chunk");
        }
        return read;
    }

    private void nextChunk() throws IOException {
        String line = CommonUtils.readAsciiLine(this.in);
        if (line == null) {
            throw new IOException("unexpected end of body");
        }
        int semicolon = line.indexOf(';');
        long size;
        try {
            size = Long.parseLong((semicolon < 0 ? line : line.substring(0, semicolon)).trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException("bad chunk size");
        }
        if (size < 0) {
            throw new IOException("bad chunk size");
        }
        if (size > 0) {
            this.remaining = size;
            return;
        }
        // Last chunk: skip the trailer section
        while (true) {
            String trailer = CommonUtils.readAsciiLine(this.in);
            if (trailer == null || trailer.length() == 0) {
                break;
            }
        }
        this.remaining = -1;
    }
}
