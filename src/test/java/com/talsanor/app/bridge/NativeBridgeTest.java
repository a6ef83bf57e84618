/*
 * Tests the JavaScript interface object that MainActivity registers on its WebView by calling its
 * methods directly, the way page script would. Each test starts the loopback stub server, builds a
 * fresh MainActivity and reads the registered object back through the WebView shadow. tearDown
 * puts the served config back to the default. Tests that need config values run
 * DispatchRunnable(1, app) first, after which the bridge reports values from the served config.
 */
package com.talsanor.app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import app.screen.DispatchRunnable;
import app.stub.StubServer;

import com.talsanor.app.App;
import com.talsanor.app.ui.DiagnosticsActivity;
import com.talsanor.app.ui.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The bridge as the page reaches it: the object MainActivity registers on its WebView. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    private App app;
    private MainActivity act;
    private NativeBridge bridge;

    @Before
    public void setUp() {
        StubServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast needs the object registered under this name to be a NativeBridge. Robolectric
        // returns null when nothing is registered under the name, and every test would then fail
        // on a null bridge.
        bridge = (NativeBridge) shadowOf(act.webView).getJavascriptInterface("StarDreamNative");
    }

    @After
    public void tearDown() {
        // The stub server keeps its state in a JVM-wide map, so a config set by one test would
        // still be served to later tests unless it is cleared here.
        StubServer.setConfig(null);
    }

    @Test
    public void deviceIdIsAndroidIdWithPrefix() {
        // Robolectric lets the test write Secure settings, so the expected id is the prefix "and-"
        // followed by the written value.
        Settings.Secure.putString(act.getContentResolver(), "android_id", "f00d");
        assertEquals("and-f00d", bridge.getDeviceId());
    }

    @Test
    public void appInfoHasBuildAndLiveVersions() throws Exception {
        // Run synchronously on the test thread, so the config is in place before getAppInfo reads
        // it. configVersion 2 is the version in defaultConfig(), and webVersion must match
        // whatever WebInfo reports.
        new DispatchRunnable(1, app).run();
        JSONObject info = new JSONObject(bridge.getAppInfo());
        assertEquals(10, info.getInt("versionCode"));
        assertEquals("2.0.1", info.getString("versionName"));
        assertEquals("apk", info.getString("channel"));
        assertEquals(app.getWebInfo().version(), info.getString("webVersion"));
        assertEquals(2, info.getInt("configVersion"));
    }

    @Test
    public void publicOriginIsTheConfigs() throws Exception {
        // Starts from defaultConfig() so every other field stays valid and only publicOrigin
        // differs from the default.
        StubServer.setConfig(new JSONObject(StubServer.defaultConfig()).put("publicOrigin", "https://line2.talsanor.example").toString());
        new DispatchRunnable(1, app).run();
        assertEquals("https://line2.talsanor.example", bridge.getPublicOrigin());
    }

    @Test
    public void routeInfoFollowsTheRoutes() throws Exception {
        // Before any probe has succeeded the bridge reports not connected. awaitRoute then blocks
        // for up to 8000 ms while hosts are probed against the stub.
        assertEquals("{\"connected\":false}", bridge.getRouteInfo());
        app.getRouteState().awaitRoute(8000L);
        assertEquals("{\"connected\":true}", bridge.getRouteInfo());
    }

    @Test
    public void openDiagnosticsOpensDiagnosticsActivity() {
        bridge.openDiagnostics();
        assertEquals(DiagnosticsActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkUpdateRunsManualCheck() {
        bridge.checkUpdate();
        // checkUpdate reports its result through a toast, so the latest toast text is the only
        // result the test can see.
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reconnectProbesAgain() throws Exception {
        StubServer.clearRequests();
        bridge.reconnect();
        // reconnect probes off the test thread, so this polls for up to 100 × 50 ms = 5 s. The
        // list's toString is searched because entries read "GET <host> /probe".
        for (int i = 0; i < 100 && !StubServer.requests().toString().contains("line1.talsanor.example /probe"); i++) {
            Thread.sleep(50);
        }
        assertTrue(StubServer.requests().toString().contains("line1.talsanor.example /probe"));
    }

    @Test
    public void openExternalOpensOnlyWebLinksInCustomTab() {
        bridge.openExternal("javascript:alert(1)");
        bridge.openExternal("file:///x");
        // getNextStartedActivity removes what it returns, so one null here proves that neither the
        // javascript: URL nor the file: URL started anything.
        assertNull(shadowOf(act).getNextStartedActivity());
        bridge.openExternal("https://example.org/x");
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/x", intent.getDataString());
        // This extra is the Custom Tabs session key, which marks the intent as one built for a
        // Custom Tab.
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"));
    }
}
