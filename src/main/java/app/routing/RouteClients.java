package app.routing;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The two HTTP clients of the routes: secureClient resolves through BootstrapDns first (DIRECT_IP,
 * DECOY_SNI and pinned URLs), fallbackClient through the system (SYSTEM_DNS). Short timeouts, so a
 * dead route is found fast; downloads widen them.
 */
public final class RouteClients {
    public final OkHttpClient fallbackClient;
    public final OkHttpClient secureClient;

    public RouteClients() {
        this.fallbackClient = new OkHttpClient.Builder().connectTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).build();
        this.secureClient = this.fallbackClient.newBuilder().dns(new BootstrapDns()).build();
    }
}
