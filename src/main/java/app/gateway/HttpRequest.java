package app.gateway;

import java.io.InputStream;

import app.support.CommonUtils;

/**
 * One request as CommonUtils.parseHttpRequest reads it. path is raw (not decoded); query is the text after '?' or
 * null; body is null when there is none; contentLength is -1 for chunked or absent.
 */
public final class HttpRequest {

    public final String method;

    public final String path;

    public final String query;

    public final Headers headers;

    public final InputStream body;

    public final long contentLength;

    public final boolean keepAlive;

    public HttpRequest(String method, String path, String query, Headers headers, InputStream body, long contentLength, boolean keepAlive) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.headers = headers;
        this.body = body;
        this.contentLength = contentLength;
        this.keepAlive = keepAlive;
    }

    /**
     * The decoded value of the first query parameter of that name ("" without '='), or null.
     */
    public final String getQueryParam(String name) {
        if (this.query == null) {
            return null;
        }
        for (String part : this.query.split("&")) {
            int equals = part.indexOf('=');
            String key = CommonUtils.urlDecode(equals < 0 ? part : part.substring(0, equals));
            if (key.equals(name)) {
                return equals < 0 ? "" : CommonUtils.urlDecode(part.substring(equals + 1));
            }
        }
        return null;
    }

    /**
     * The value of the gateway's session cookie sdgw, or null.
     */
    public final String getCookie() {
        String cookies = this.headers.getValue("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies.split(";")) {
            String trimmed = cookie.trim();
            if (trimmed.startsWith("sdgw=")) {
                return trimmed.substring(5);
            }
        }
        return null;
    }
}
