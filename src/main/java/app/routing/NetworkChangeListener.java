package app.routing;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Probes the routes again when the default network comes or goes; failures seen on the old
 * network say nothing about the new one, so their cooldowns are dropped first.
 */
public final class NetworkChangeListener extends ConnectivityManager.NetworkCallback {
    public final RouteSelector selector;

    public NetworkChangeListener(RouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public final void onAvailable(Network network) {
        reprobe("network-available");
    }

    @Override
    public final void onLost(Network network) {
        reprobe("network-lost");
    }

    private void reprobe(String reason) {
        selector.lock.lock();
        try {
            for (HostState state : selector.states.values()) {
                state.retryAtMillis = 0L;
            }
        } finally {
            selector.lock.unlock();
        }
        selector.scheduleRefresh(reason);
    }
}
