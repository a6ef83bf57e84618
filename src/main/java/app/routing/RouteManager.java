package app.routing;

import android.content.Context;
import android.content.SharedPreferences;

import app.gateway.ActionFunction;
import app.support.CommonUtils;

import com.talsanor.app.App;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kotlin.io.ByteStreamsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holds the route config in force: the one shipped as the asset routes.json, or a newer one
 * fetched earlier (kept in SharedPreferences across restarts).
 */
public final class RouteManager {
    public final App app;
    public final SharedPreferences prefs;
    public volatile RouteSettings remote;

    public RouteManager(App app) {
        this.app = app;
        this.prefs = app.getSharedPreferences("sd_routes", Context.MODE_PRIVATE);
        RouteSettings settings;
        try (InputStream in = app.getAssets().open("routes.json")) {
            settings = CommonUtils.parseConfig(new JSONObject(new String(ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8)), "builtin");
        } catch (Exception e) {
            throw new IllegalStateException("built-in routes.json", e);
        }
        RouteSettings cached = parse(prefs.getString("config", null), "cache");
        if (cached != null && cached.version > settings.version) {
            settings = cached;
        }
        this.remote = markStale(settings);
    }

    /**
     * Fetches the config through the active route, else from each mirror, and takes the first
     * one that parses if its version is higher. Returns whether the config changed; a new one goes
     * to the selector (ActionFunction kind 1: applyConfig, then a new probe round).
     */
    public synchronized boolean load(RouteSelector selector, RouteClients clients, String reason) {
        RouteSettings current = this.remote;
        String json = null;
        RouteSettings fetched = null;
        Route route = selector.activeRoute;
        if (route != null) {
            json = fetch(route.flavor == RouteFlavor.SYSTEM_DNS ? clients.fallbackClient : clients.secureClient,
                    "https://" + (route.decoy == null ? route.host : route.decoy) + "/config/routes.json", route.host);
            fetched = parse(json, "remote");
        }
        // The secure client resolves through the system unless the mirror's host is pinned, as
        // UpdateManager.resolveUrl chooses.
        for (int i = 0; fetched == null && i < current.mirrors.size(); i++) {
            json = fetch(clients.secureClient, current.mirrors.get(i), null);
            fetched = parse(json, "remote");
        }
        if (fetched == null || fetched.version <= current.version) {
            markStale(current);
            return false;
        }
        this.remote = markStale(fetched);
        prefs.edit().putString("config", json).apply();
        new ActionFunction(1, selector).invoke(fetched);
        return true;
    }

    private static RouteSettings markStale(RouteSettings settings) {
        if (System.currentTimeMillis() > settings.expiresAt) {
            settings.dirty = true;
        }
        return settings;
    }

    // null when missing, malformed or refused by parseConfig
    private static RouteSettings parse(String json, String source) {
        if (json == null) {
            return null;
        }
        try {
            return CommonUtils.parseConfig(new JSONObject(json), source);
        } catch (Exception e) {
            return null;
        }
    }

    // the body of a 200 answer, else null
    private static String fetch(OkHttpClient client, String url, String host) {
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (host != null) {
                builder.header("Host", host);
            }
            try (Response response = client.newCall(builder.build()).execute()) {
                return response.code() == 200 ? response.body().string() : null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
