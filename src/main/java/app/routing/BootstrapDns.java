package app.routing;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * The secure client's resolver: hosts pinned to the config's edge IPs (filled by
 * RouteSelector.applyConfig) resolve to those, all others through the system.
 */
public final class BootstrapDns implements Dns {
    public static final Map<String, List<InetAddress>> resolved = new ConcurrentHashMap<>();

    @Override
    public final List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> addresses = resolved.get(hostname);
        return addresses != null ? addresses : Dns.SYSTEM.lookup(hostname);
    }
}
