package app.routing;

/**
 * How a host is reached; the names are the config's "flavors" strings.
 */
public enum RouteFlavor {
    // the host name through the system resolver (fallbackClient)
    SYSTEM_DNS,
    // the host name pinned to the config's edge IPs (BootstrapDns, secureClient)
    DIRECT_IP,
    // TLS to a decoy name, the host only in the Host header (secureClient)
    DECOY_SNI
}
