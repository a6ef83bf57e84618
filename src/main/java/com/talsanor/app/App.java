/*
 * Application subclass that builds the app's services on first use and starts them when the
 * process is created. The constructor only wraps each factory in a Lazy holder, so no service is
 * built until a getter, buildAppInfo or onCreate first calls getValue() on its holder. onCreate
 * publishes the static instance, starts the gateway held by startupTask and then registers a
 * default-network callback on the route selector. buildAppInfo combines fixed version fields with
 * values read from the bundle and route-manager services, so calling it builds those two services
 * if they do not exist yet.
 */
package com.talsanor.app;

import R.ServiceFactory;
import R.HttpClientProvider;

import app.routing.RouteClients;
import app.routing.NetworkChangeListener;
import app.routing.RouteManager;
import app.routing.RouteSelector;

import app.update.UpdateManager;

import kotlin.Lazy;
import kotlin.LazyKt;

import android.app.Application;
import android.net.ConnectivityManager;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import app.gateway.LocalGateway;
import app.bundle.BundleManager;

/**
 * Each service sits in its own Lazy holder; the getters cast what getValue() returns, so a holder must
 * yield exactly the type its getter expects.
 */
public final class App extends Application {

    /**
     * Assigned in onCreate, so it stays null until the framework has created this Application and
     * called onCreate.
     */
    public static App instance;
    public final Lazy deviceInfo;
    private final Lazy config;
    public final Lazy settings;
    private final Lazy routeState;
    private final Lazy webInfo;
    public final Lazy updater;
    public final Lazy sessionStore;
    public final Lazy startupTask;
    /**
     * Volatile so that a value written on one thread is visible to readers on other threads
     * without locking.
     */
    public volatile long lastUpdated;

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    public App() {
        // Each ServiceFactory receives this App and a distinct index from 0 to 6. Because
        // LazyKt.lazy does not call the factory until getValue(), passing this here does not
        // expose a half-built App to the factory.
        ServiceFactory serviceFactory = new ServiceFactory(this, 0);
        this.deviceInfo = LazyKt.lazy(serviceFactory);
        ServiceFactory serviceFactory2 = new ServiceFactory(this, 1);
        this.config = LazyKt.lazy(serviceFactory2);
        // Unlike the other holders, this provider is given no App reference.
        HttpClientProvider httpClientProvider = new HttpClientProvider();
        this.settings = LazyKt.lazy(httpClientProvider);
        ServiceFactory serviceFactory3 = new ServiceFactory(this, 2);
        this.routeState = LazyKt.lazy(serviceFactory3);
        ServiceFactory serviceFactory4 = new ServiceFactory(this, 3);
        this.webInfo = LazyKt.lazy(serviceFactory4);
        ServiceFactory serviceFactory5 = new ServiceFactory(this, 4);
        this.updater = LazyKt.lazy(serviceFactory5);
        ServiceFactory serviceFactory6 = new ServiceFactory(this, 5);
        this.sessionStore = LazyKt.lazy(serviceFactory6);
        ServiceFactory serviceFactory7 = new ServiceFactory(this, 6);
        this.startupTask = LazyKt.lazy(serviceFactory7);
    }

    public final RouteClients getSettings() {
        return (RouteClients) this.settings.getValue();
    }

    public final RouteManager getConfig() {
        return (RouteManager) this.config.getValue();
    }

    public final RouteSelector getRouteState() {
        return (RouteSelector) this.routeState.getValue();
    }

    public final UpdateManager getUpdater() {
        return (UpdateManager) this.updater.getValue();
    }

    public final BundleManager getWebInfo() {
        return (BundleManager) this.webInfo.getValue();
    }

    /**
     * Reading webVersion and configVersion builds the bundle and route-manager services if they
     * are not built yet. The result has the form
     * {"versionCode":10,"versionName":"2.0.1","webVersion":…,"configVersion":…,"channel":"apk"}.
     * Any throwable, including a JSONException from put, passes through rethrow unchanged, so
     * callers get the original exception without a checked throws clause.
     */
    public final JSONObject buildAppInfo() {
        try {
            JSONObject obj = new JSONObject().put("versionCode", 10).put("versionName", "2.0.1").put("webVersion", getWebInfo().version()).put("configVersion", getConfig().remote.version).put("channel", "apk");
            Intrinsics.checkNotNullExpressionValue(obj, "put(...)");
            return obj;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        // Set before anything else, so code that reads App.instance during the startup steps below
        // finds it non-null.
        instance = this;
        // A failure to start the gateway is swallowed, so the network callback registration below
        // still runs.
        try {
            ((LocalGateway) this.startupTask.getValue()).bindAndStart();
        } catch (Exception e) {
            e.toString();
        }
        RouteSelector routeSelector = getRouteState();
        // networkCallbackRegistered prevents a second registration; it is set only after registration
        // succeeds, so a failed attempt leaves it false and a later call can retry.
        if (!routeSelector.networkCallbackRegistered) {
            // If the service is missing or is not a ConnectivityManager, the result is null and
            // registration is skipped, which leaves the flag false.
            Object systemService = routeSelector.context.getSystemService("connectivity");
            ConnectivityManager connectivityManager2 = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
            if (connectivityManager2 != null) {
                try {
                    // The listener is given the route selector, and registration lasts for the
                    // rest of the process because it is never undone here.
                    connectivityManager2.registerDefaultNetworkCallback(new NetworkChangeListener(routeSelector));
                    routeSelector.networkCallbackRegistered = true;
                } catch (Exception e2) {
                    e2.toString();
                }
            }
        }
    }
}
