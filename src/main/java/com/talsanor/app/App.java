package com.talsanor.app;

import R.ServiceFactory;
import R.HttpClientProvider;

import app.routing.RouteClients;
import app.routing.NetworkChangeListener;
import app.routing.RouteManager;
import app.routing.RouteSelector;

import app.update.UpdateManager;

import Y.d_2;

import android.app.Application;
import android.net.ConnectivityManager;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import app.gateway.LocalGateway;
import app.bundle.BundleManager;

/**
 * Each service sits in its own d_2 holder; the getters cast what a() returns, so a holder must
 * yield exactly the type its getter expects.
 */
public final class App extends Application {

    /**
     * Null until onCreate runs.
     */
    public static App instance;
    public final d_2 deviceInfo;
    public final d_2 config;
    public final d_2 settings;
    public final d_2 routeState;
    public final d_2 webInfo;
    public final d_2 updater;
    public final d_2 sessionStore;
    public final d_2 startupTask;
    public volatile long lastUpdated;

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // T is erased, so the original throwable propagates unchanged; the RuntimeException return
        // type only lets callers write "throw rethrow(th)".
        throw (T) th;
    }

    public App() {
        // Each holder gets a distinct ServiceFactory index from 0 to 6; settings alone uses
        // HttpClientProvider instead.
        ServiceFactory serviceFactory = new ServiceFactory(this, 0);
        this.deviceInfo = new d_2(serviceFactory);
        ServiceFactory serviceFactory2 = new ServiceFactory(this, 1);
        this.config = new d_2(serviceFactory2);
        HttpClientProvider httpClientProvider = new HttpClientProvider();
        this.settings = new d_2(httpClientProvider);
        ServiceFactory serviceFactory3 = new ServiceFactory(this, 2);
        this.routeState = new d_2(serviceFactory3);
        ServiceFactory serviceFactory4 = new ServiceFactory(this, 3);
        this.webInfo = new d_2(serviceFactory4);
        ServiceFactory serviceFactory5 = new ServiceFactory(this, 4);
        this.updater = new d_2(serviceFactory5);
        ServiceFactory serviceFactory6 = new ServiceFactory(this, 5);
        this.sessionStore = new d_2(serviceFactory6);
        ServiceFactory serviceFactory7 = new ServiceFactory(this, 6);
        this.startupTask = new d_2(serviceFactory7);
    }

    public final RouteClients getSettings() {
        return (RouteClients) this.settings.a();
    }

    public final RouteManager getConfig() {
        return (RouteManager) this.config.a();
    }

    public final RouteSelector getRouteState() {
        return (RouteSelector) this.routeState.a();
    }

    public final UpdateManager getUpdater() {
        return (UpdateManager) this.updater.a();
    }

    public final BundleManager getWebInfo() {
        return (BundleManager) this.webInfo.a();
    }

    public final JSONObject buildAppInfo() {
        try {
            // versionCode, versionName and channel are fixed literals; only webVersion and
            // configVersion come from services.
            JSONObject obj = new JSONObject().put("versionCode", 10).put("versionName", "2.0.1").put("webVersion", getWebInfo().version()).put("configVersion", getConfig().config.version).put("channel", "apk");
            Intrinsics.checkNotNullExpressionValue(obj, "put(...)");
            return obj;
        } catch (Throwable th) {
            // Any failure, including JSONException, leaves unwrapped even though the method
            // declares no checked exception.
            throw rethrow(th);
        }
    }

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        // Assigned first, so App.instance is already set when the startup task and route selector
        // run below.
        instance = this;
        try {
            ((LocalGateway) this.startupTask.a()).bindAndStart();
        } catch (Exception e) {
            // A startup failure is swallowed so the network callback below is still registered.
            e.toString();
        }
        RouteSelector routeSelector = getRouteState();
        // refreshing prevents a second callback registration; it is set only after registration
        // succeeds, so a failed attempt leaves it false and a later call can retry.
        if (!routeSelector.refreshing) {
            Object systemService = routeSelector.context.getSystemService("connectivity");
            // A missing or wrong-typed service skips registration without error.
            ConnectivityManager connectivityManager2 = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
            if (connectivityManager2 != null) {
                try {
                    connectivityManager2.registerDefaultNetworkCallback(new NetworkChangeListener(routeSelector));
                    routeSelector.refreshing = true;
                } catch (Exception e2) {
                    e2.toString();
                }
            }
        }
    }
}
