package app.routing;

import android.content.Context;

import app.gateway.NamedThreadFactory;
import app.runtime.DispatchTask;
import app.support.CommonUtils;

import com.talsanor.app.App;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps one HostState per candidate route (each host of the config and each host added by hand,
 * less the retired ones, over each of its flavors), probes them with GET /probe (answer 204) and
 * makes the best live one active: highest weight, then lowest latency.
 */
public final class RouteSelector {
    // a failed candidate is left out of scheduleRefresh for this long
    static final long COOLDOWN_MILLIS = 30000L;

    private final App app;
    public final Context context;
    public final RouteManager store;
    public final ExecutorService executor = Executors.newFixedThreadPool(4, new NamedThreadFactory(1));
    public final ReentrantLock lock = new ReentrantLock();
    // signalled whenever the active route is chosen again
    private final Condition chosen = lock.newCondition();
    public final Map<String, HostState> states = new LinkedHashMap<>();
    // keys of the candidates scheduleRefresh has queued and whose probe has not ended
    private final Set<String> queued = new HashSet<>();
    private final Map<String, Integer> weights = new HashMap<>();
    // hosts added by hand on the diagnostics screen
    public final Set<String> hosts = Collections.synchronizedSet(new LinkedHashSet<>());
    public volatile Route activeRoute;
    // when the last candidate went down, 0 while one is up
    public volatile long downSinceMillis;
    // the network callback is registered (App.onCreate)
    public boolean networkCallbackRegistered;

    public RouteSelector(App app) {
        this.app = app;
        this.context = app;
        this.store = app.getConfig();
        applyConfig(store.remote);
    }

    /** Rebuilds the candidates from the config and the hand-added hosts; known ones keep their state. */
    public void applyConfig(RouteSettings settings) {
        List<DomainEntry> entries = new ArrayList<>(settings.hosts);
        for (String host : new ArrayList<>(hosts)) {
            entries.add(new DomainEntry(host, 10, Arrays.asList(RouteFlavor.SYSTEM_DNS, RouteFlavor.DIRECT_IP)));
        }
        List<InetAddress> edges = new ArrayList<>();
        for (String ip : settings.edgeIps) {
            try {
                edges.add(InetAddress.getByName(ip)); // an IP literal: no lookup
            } catch (IOException ignored) {
            }
        }
        Map<String, Route> routes = new LinkedHashMap<>();
        Map<String, Integer> weightOf = new HashMap<>();
        Map<String, List<InetAddress>> pinned = new HashMap<>();
        for (DomainEntry entry : entries) {
            if (settings.retired.contains(entry.host) || weightOf.containsKey(entry.host)) {
                continue;
            }
            weightOf.put(entry.host, entry.weight);
            for (RouteFlavor flavor : entry.flavors) {
                if (flavor == RouteFlavor.SYSTEM_DNS) {
                    add(routes, new Route(entry.host, flavor, null));
                } else if (flavor == RouteFlavor.DIRECT_IP && !edges.isEmpty()) {
                    pinned.put(entry.host, edges);
                    add(routes, new Route(entry.host, flavor, null));
                } else if (flavor == RouteFlavor.DECOY_SNI) {
                    for (String decoy : settings.decoys) {
                        add(routes, new Route(entry.host, flavor, decoy));
                    }
                }
            }
        }
        BootstrapDns.resolved.keySet().retainAll(pinned.keySet());
        BootstrapDns.resolved.putAll(pinned);
        lock.lock();
        try {
            states.keySet().retainAll(routes.keySet());
            for (Route route : routes.values()) {
                if (!states.containsKey(route.toKey())) {
                    states.put(route.toKey(), new HostState(route));
                }
            }
            weights.clear();
            weights.putAll(weightOf);
            choose();
        } finally {
            lock.unlock();
        }
    }

    private static void add(Map<String, Route> routes, Route route) {
        routes.put(route.toKey(), route);
    }

    /** Probes, on the executor, every candidate that is neither queued already nor cooling down. */
    public void scheduleRefresh(String reason) {
        long now = System.currentTimeMillis();
        List<HostState> due = new ArrayList<>();
        lock.lock();
        try {
            for (HostState state : states.values()) {
                if (state.retryAtMillis <= now && queued.add(state.route.toKey())) {
                    due.add(state);
                }
            }
        } finally {
            lock.unlock();
        }
        for (HostState state : due) {
            executor.execute(new DispatchTask(this, 4, state));
        }
    }

    /** Probes one candidate now and chooses the active route again. */
    public void probe(HostState state) {
        Route route = state.route;
        String[] ip = new String[1];
        String error;
        long t0 = System.nanoTime();
        try {
            OkHttpClient client = (route.flavor == RouteFlavor.SYSTEM_DNS ? app.getSettings().fallbackClient : app.getSettings().secureClient)
                    .newBuilder().addNetworkInterceptor(chain -> {
                        ip[0] = chain.connection().route().socketAddress().getAddress().getHostAddress();
                        return chain.proceed(chain.request());
                    }).build();
            Request request = new Request.Builder().url("https://" + (route.decoy == null ? route.host : route.decoy) + "/probe")
                    .header("Host", route.host).build();
            try (Response response = client.newCall(request).execute()) {
                error = response.code() == 204 ? null : "HTTP " + response.code();
            }
        } catch (IOException e) {
            error = CommonUtils.classifyIOException(e, false).name();
        } catch (RuntimeException e) {
            // e.g. a hand-added host that makes no URL
            error = ProbeResult.AMBIGUOUS.name();
        }
        long latency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0);
        lock.lock();
        try {
            queued.remove(route.toKey());
            if (error == null) {
                state.status = HostState.Status.UP;
                state.start = latency;
                state.lastMessage = ip[0];
                state.lastError = null;
                state.retryAtMillis = 0L;
            } else {
                state.status = HostState.Status.DOWN;
                state.start = -1L;
                state.lastError = error;
                state.retryAtMillis = System.currentTimeMillis() + COOLDOWN_MILLIS;
            }
            choose();
        } finally {
            lock.unlock();
        }
    }

    // Under lock: the live candidate of highest weight, then lowest latency, becomes active.
    private void choose() {
        HostState best = null;
        boolean allDown = !states.isEmpty();
        for (HostState state : states.values()) {
            allDown &= state.status == HostState.Status.DOWN;
            if (state.status == HostState.Status.UP && (best == null || weight(state) > weight(best)
                    || weight(state) == weight(best) && state.start < best.start)) {
                best = state;
            }
        }
        activeRoute = best == null ? null : best.route;
        if (best != null) {
            downSinceMillis = 0L;
        } else if (allDown && downSinceMillis == 0L) {
            downSinceMillis = System.currentTimeMillis();
        }
        chosen.signalAll();
    }

    private int weight(HostState state) {
        Integer weight = weights.get(state.route.host);
        return weight == null ? 0 : weight;
    }

    /** The active route, waiting up to ms for one (a probe round starts when there is none). */
    public Route awaitRoute(long ms) {
        Route route = activeRoute;
        if (route != null) {
            return route;
        }
        scheduleRefresh("await");
        long left = TimeUnit.MILLISECONDS.toNanos(ms);
        lock.lock();
        try {
            while ((route = activeRoute) == null && left > 0L) {
                left = chosen.awaitNanos(left);
            }
            return route;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return activeRoute;
        } finally {
            lock.unlock();
        }
    }

    /** A copy of the candidates' states. */
    public List<HostState> snapshot() {
        lock.lock();
        try {
            return new ArrayList<>(states.values());
        } finally {
            lock.unlock();
        }
    }
}
