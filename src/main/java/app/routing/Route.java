package app.routing;

/**
 * One way to reach a host: https://<decoy or host>/... with the Host header set to host.
 */
public final class Route {
    public final String host;
    public final RouteFlavor flavor;
    // null unless flavor is DECOY_SNI
    public final String decoy;

    public Route(String host, RouteFlavor flavor, String decoy) {
        this.host = host;
        this.flavor = flavor;
        this.decoy = decoy;
    }

    public String toKey() {
        return decoy == null ? host + "|" + flavor.name() : host + "|" + flavor.name() + "|" + decoy;
    }
}
