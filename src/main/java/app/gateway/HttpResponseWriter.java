/*
 * Writes one HTTP/1.1 response onto a buffered stream. setStatus and addHeader collect the status
 * line and headers. writeHeaders sends them once and picks the body framing, writeBody streams
 * bytes (as chunks when no length was given), and finish ends the response. The flags headersSent,
 * chunked and finished carry this state between calls, so headers must be complete before
 * writeHeaders, and body bytes are ignored after finish. sendText runs the whole sequence for a
 * short text body. With noBody set, body bytes are dropped and writeHeaders marks the response
 * finished.
 */
package app.gateway;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlin.Pair;

public final class HttpResponseWriter {

    /**
     * CRLF ends each chunk's size line and data. LAST_CHUNK is the zero-size chunk plus the empty
     * trailer that closes a chunked body.
     */
    public static final byte[] CRLF = "\r\n".getBytes(Charsets.UTF_8);

    public static final byte[] LAST_CHUNK = "0\r\n\r\n".getBytes(Charsets.UTF_8);

    public boolean chunked;

    public boolean finished;

    public boolean headersSent;

    public final BufferedOutputStream out;
    public final boolean keepAlive;

    public int statusCode;
    public final boolean noBody;

    /**
     * Ordered name/value pairs, sent in the order they were added. addHeader keeps at most one
     * entry per name, ignoring case.
     */
    public final ArrayList headers;
    public String reason;

    public HttpResponseWriter(BufferedOutputStream out, boolean noBody, boolean keepAlive) {

        this.out = out;

        this.noBody = noBody;

        this.keepAlive = keepAlive;

        this.statusCode = 200;

        this.reason = "OK";

        this.headers = new ArrayList();
    }

    public final void writeHeaders(long contentLength) throws IOException {
        // A second call does nothing, so the content length given on the first call wins.
        if (this.headersSent) {
            return;
        }
        // Framing headers are always computed here, never taken from callers
        CollectionsKt.removeAll(this.headers, new HeaderFilterFunction(0));
        ArrayList arrayList = this.headers;

        // A length of 0 or more sends Content-Length. A negative value means the length is unknown
        // and, unless noBody is set, switches to chunked framing; e.g. writeHeaders(-1) adds
        // Transfer-Encoding: chunked.
        if (contentLength >= 0) {
            String lengthValue = String.valueOf(contentLength);

            arrayList.add(new Pair("Content-Length", lengthValue));
        } else if (!this.noBody) {

            this.chunked = true;
            arrayList.add(new Pair("Transfer-Encoding", "chunked"));
        }

        String connection = this.keepAlive ? "keep-alive" : "close";

        arrayList.add(new Pair("Connection", connection));
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ");

        sb.append(this.statusCode);

        sb.append(' ');

        sb.append(this.reason);

        sb.append("\r\n");

        Iterator it = arrayList.iterator();

        while (it.hasNext()) {

            Object next = it.next();

            Pair pair = (Pair) next;

            String name = (String) pair.getFirst();

            String value = (String) pair.getSecond();

            sb.append(name);

            sb.append(": ");

            sb.append(value);

            sb.append("\r\n");
        }

        sb.append("\r\n");

        String head = sb.toString();

        byte[] bytes = head.getBytes(Charsets.UTF_8);

        BufferedOutputStream bufferedOutputStream = this.out;

        bufferedOutputStream.write(bytes);

        // Flushing puts the head on the wire before any body bytes are produced.
        bufferedOutputStream.flush();

        this.headersSent = true;

        if (this.noBody) {

            this.finished = true;
        }
    }

    public final void finish() throws IOException {
        // Repeated calls do nothing. For chunked bodies this is where the terminating zero-size
        // chunk is written, so a body without finish is never closed.
        if (this.finished) {
            return;
        }

        this.finished = true;

        boolean isChunked = this.chunked;

        BufferedOutputStream bufferedOutputStream = this.out;

        if (isChunked) {

            bufferedOutputStream.write(LAST_CHUNK);
        }

        bufferedOutputStream.flush();
    }

    public final void addHeader(String name, String value) {

        ArrayList arrayList = this.headers;

        // Removal ignores case and keeps one entry per header name, so a later call replaces an
        // earlier value.
        CollectionsKt.removeAll(arrayList, new ActionFunction(0, name));

        arrayList.add(new Pair(name, value));
    }

    public final void sendText(int status, String body, String contentType) throws IOException {
        // Once headers are out a new status cannot be sent, so the call does nothing and the
        // response already started stays as it is.
        if (this.headersSent) {
            return;
        }

        byte[] bytes = body.getBytes(Charsets.UTF_8);

        setStatus(status, null);
        addHeader("Content-Type", contentType);
        addHeader("Cache-Control", "no-store");
        writeHeaders(bytes.length);
        writeBody(bytes, bytes.length);
        finish();
    }

    /**
     * A non-blank reasonPhrase is used as given. A null or blank one falls back to the standard
     * phrase for the code, or "Status" for codes not listed, e.g. setStatus(418, " ") sends "418
     * Status".
     */
    public final void setStatus(int code, String reasonPhrase) {
        this.statusCode = code;
        if (reasonPhrase != null) {
            if (StringsKt.isBlank(reasonPhrase)) {
                reasonPhrase = null;
            }
            if (reasonPhrase != null) {
                this.reason = reasonPhrase;
                return;
            }
        }
        switch (code) {
            case 200:
                reasonPhrase = "OK";
                break;
            case 204:
                reasonPhrase = "No Content";
                break;
            case 206:
                reasonPhrase = "Partial Content";
                break;
            case 301:
                reasonPhrase = "Moved Permanently";
                break;
            case 302:
                reasonPhrase = "Found";
                break;
            case 304:
                reasonPhrase = "Not Modified";
                break;
            case 400:
                reasonPhrase = "Bad Request";
                break;
            case 401:
                reasonPhrase = "Unauthorized";
                break;
            case 403:
                reasonPhrase = "Forbidden";
                break;
            case 404:
                reasonPhrase = "Not Found";
                break;
            case 405:
                reasonPhrase = "Method Not Allowed";
                break;
            case 413:
                reasonPhrase = "Payload Too Large";
                break;
            case 500:
                reasonPhrase = "Internal Server Error";
                break;
            case 502:
                reasonPhrase = "Bad Gateway";
                break;
            case 503:
                reasonPhrase = "Service Unavailable";
                break;
            case 504:
                reasonPhrase = "Gateway Timeout";
                break;
            default:
                reasonPhrase = "Status";
                break;
        }
        this.reason = reasonPhrase;
    }

    public final void writeBody(byte[] data, int length) throws IOException {
        // Zero-length writes are skipped; in chunked framing a zero-size chunk would end the body
        // early.
        if (this.noBody || length <= 0 || this.finished) {
            return;
        }

        boolean isChunked = this.chunked;

        BufferedOutputStream bufferedOutputStream = this.out;

        if (isChunked) {

            // Each call becomes one chunk: the size in hex, CRLF, the data, CRLF. For example,
            // 65536 bytes give the size line "10000".
            String hexString = Integer.toHexString(length);

            byte[] bytes = hexString.getBytes(Charsets.UTF_8);

            bufferedOutputStream.write(bytes);
            bufferedOutputStream.write(CRLF);
            bufferedOutputStream.write(data, 0, length);
            bufferedOutputStream.write(CRLF);
        } else {

            bufferedOutputStream.write(data, 0, length);
        }
    }
}
