package app.routing;

/**
 * Probe state of one candidate route; RouteSelector changes it only under its lock.
 */
public final class HostState {
    public enum Status {
        UNKNOWN,
        UP,
        DOWN
    }

    public final Route route;
    public Status status = Status.UNKNOWN;
    // latency of the last good probe in ms, -1 when unknown
    public long start = -1L;
    // the IP address the last good probe reached
    public String lastMessage;
    public String lastError;
    // not probed again by scheduleRefresh before this time (wall clock ms)
    public long retryAtMillis;

    public HostState(Route route) {
        this.route = route;
    }
}
