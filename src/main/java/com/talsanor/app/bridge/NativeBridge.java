/*
 * Object handed to a WebView page so its JavaScript can read app and device details and trigger
 * native actions. Getters marked @JavascriptInterface compute their strings on the calling thread.
 * The diagnostics, update-check and external-URL actions are posted to the activity's UI thread as
 * BridgeTask or DispatchTask objects. The public static run… methods wrap the private helpers so
 * that those tasks can reach them from outside the class.
 */
package com.talsanor.app.bridge;

import app.support.CommonUtils;

import app.runtime.DispatchTask;

import app.bridge.BridgeCompanion;
import app.bridge.BridgeTask;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.talsanor.app.App;
import com.talsanor.app.ui.DiagnosticsActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeBridge {
    public static final BridgeCompanion Companion = new BridgeCompanion();
    private final Activity activity;
    private final com.talsanor.app.App app;

    public NativeBridge(Activity activity, com.talsanor.app.App app) {
        this.activity = activity;
        this.app = app;
    }

    public static void runOpenDiagnostics(NativeBridge nativeBridge) {
        openDiagnosticsScreen(nativeBridge);
    }

    public static void runOpenExternal(NativeBridge nativeBridge, String str) {
        openExternalUrl(nativeBridge, str);
    }

    public static void runCheckUpdate(NativeBridge nativeBridge) {
        checkUpdateNow(nativeBridge);
    }

    private static final void openDiagnosticsScreen(NativeBridge nativeBridge) {
        nativeBridge.activity.startActivity(new Intent(nativeBridge.activity, DiagnosticsActivity.class));
    }

    private static final void openExternalUrl(NativeBridge nativeBridge, String str) {
        Activity activity = nativeBridge.activity;
        Uri parse = Uri.parse(str);
        Intrinsics.checkNotNullExpressionValue(parse, "parse(...)");
        CommonUtils.openUrl(activity, parse);
    }

    private static final void checkUpdateNow(NativeBridge nativeBridge) {
        nativeBridge.app.getUpdater().checkForUpdate(nativeBridge.activity, true);
    }

    /**
     * Returns "and-" followed by the secure Android ID, so an ID abc123 gives and-abc123. A null
     * or empty ID, or any exception while reading it, gives an empty string.
     */
    @JavascriptInterface
    public final String getDeviceId() {
        String deviceId = "";
        try {
            String string = Settings.Secure.getString(this.activity.getContentResolver(), "android_id");
            if (string != null && string.length() != 0) {
                deviceId = "and-" + string;
            }
            return deviceId;
        } catch (Exception unused) {
            return "";
        }
    }

    @JavascriptInterface
    public final String getAppInfo() {
        // Runs on the calling thread, so the first call can build the bundle and route-manager
        // services there.
        String jSONObject = this.app.buildAppInfo().toString();
        Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
        return jSONObject;
    }

    @JavascriptInterface
    public final String getPublicOrigin() {
        return this.app.getConfig().remote.publicOrigin;
    }

    @JavascriptInterface
    public final String getInstallChannel() {
        return "apk";
    }

    @JavascriptInterface
    public final void openDiagnostics() {
        this.activity.runOnUiThread(new BridgeTask(this, 1));
    }

    @JavascriptInterface
    public final String getRouteInfo() throws JSONException {
        // connected is true only while the route selector's activeRoute is non-null. The result
        // looks like {"connected":true}.
        String jSONObject = new JSONObject().put("connected", this.app.getRouteState().activeRoute != null).toString();
        Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
        return jSONObject;
    }

    @JavascriptInterface
    public final void checkUpdate() {
        this.activity.runOnUiThread(new BridgeTask(this, 0));
    }

    @JavascriptInterface
    public final void reconnect() {
        // Unlike the other actions, this is not posted to the UI thread; it calls the route
        // selector directly on the calling thread.
        this.app.getRouteState().scheduleRefresh("bridge-reconnect");
    }

    @JavascriptInterface
    public final void openExternal(String str) {
        Intrinsics.checkNotNullParameter(str, "url");
        if (StringsKt.startsWith(str, "http://", false) || StringsKt.startsWith(str, "https://", false)) {
            this.activity.runOnUiThread(new DispatchTask(this, 1, str));
        }
    }
}
