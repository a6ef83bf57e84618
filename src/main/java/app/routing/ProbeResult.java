package app.routing;

/**
 * Why a request to a route failed (CommonUtils.classifyIOException).
 */
public enum ProbeResult {
    AMBIGUOUS,
    DNS,
    TLS,
    CONNECT,
    RESET_PRE_HEADERS
}
