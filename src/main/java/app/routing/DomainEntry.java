package app.routing;

import java.util.List;

/**
 * One host of the route config; a higher weight is preferred, flavors say how it may be reached.
 */
public final class DomainEntry {
    public final String host;
    public final int weight;
    public final List<RouteFlavor> flavors;

    public DomainEntry(String host, int weight, List<RouteFlavor> flavors) {
        this.host = host;
        this.weight = weight;
        this.flavors = flavors;
    }
}
