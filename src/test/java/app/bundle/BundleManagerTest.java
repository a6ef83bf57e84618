package app.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.gateway.LocalGateway;
import app.screen.DispatchRunnable;
import app.screen.MainActivityTask;
import app.stub.StubServer;

import com.talsanor.app.App;
import com.talsanor.app.bridge.NativeBridge;
import com.talsanor.app.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The web bundle as the gateway serves it, and bundle updates announced by the stand-in server's config. */
@RunWith(RobolectricTestRunner.class)
public class BundleManagerTest {
    private App app;
    private MainActivity act;

    @Before
    public void setUp() {
        StubServer.start();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        StubServer.setConfig(null);
    }

    // As users start it: the splash pulls the served config, the main page loads, 2.5 s later MainActivityTask 1 runs.
    private void startWith(JSONObject config) throws Exception {
        // The config has to be in place before DispatchRunnable runs, because that step fetches
        // it.
        StubServer.setConfig(config.toString());
        new DispatchRunnable(1, app).run();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        get("/"); // the WebView loads the page, then reports it finished
        // Robolectric's WebView loads nothing by itself, so the activity's registered client is
        // told by hand that the page finished.
        shadowOf(act.webView).getWebViewClient().onPageFinished(act.webView, "http://127.0.0.1/");
        // Moves the main looper's clock forward 2500 ms so the delayed MainActivityTask 1 fires.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // Waits on an empty task on the updater's executor so the download and install queued by
        // task 1 are done before any assert.
        app.getUpdater().executor.submit(() -> { }).get();
    }

    private String get(String path) throws Exception {
        // The port belongs to the LocalGateway that App's startupTask produced.
        int port = ((LocalGateway) app.startupTask.getValue()).port;
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + port + path).build()).execute()) {
            // Joins status and body, for example "200 <html...>", so one startsWith checks both.
            return r.code() + " " + r.body().string();
        }
    }

    private void assertBuiltIn() throws Exception {
        String page = get("/");
        // The built-in page must answer 200, carry its placeholder text and report webVersion
        // "builtin" in its injected data.
        assertTrue(page, page.startsWith("200 ") && page.contains("星梦正在连接") && page.contains("\"webVersion\":\"builtin\""));
        assertEquals("builtin", app.getWebInfo().version());
    }

    private static JSONObject config() throws Exception {
        return new JSONObject(StubServer.defaultConfig());
    }

    @Test
    public void freshStartServesBuiltInPage() throws Exception {
        // startWith is never called here, so nothing is downloaded and the built-in files are
        // served.
        assertBuiltIn();
        assertTrue(get("/assets/app.css").startsWith("200 body"));
    }

    @Test
    public void announcedBundleIsInstalledAndServed() throws Exception {
        startWith(config());
        assertEquals("2.1.0", app.getWebInfo().version());
        assertTrue(get("/").contains("<div id=\"app\">星梦 2.1.0</div>"));
        assertTrue(get("/assets/app.js").contains("dataset.ready='2.1.0'"));
        // The native bridge under "StarDreamNative" must report the same web version the gateway
        // serves.
        NativeBridge bridge = (NativeBridge) shadowOf(act.webView).getJavascriptInterface("StarDreamNative");
        assertEquals("2.1.0", new JSONObject(bridge.getAppInfo()).getString("webVersion"));
    }

    @Test
    public void bundleThatFailedToBootThreeTimesIsDropped() throws Exception {
        startWith(config());
        // A boot-failure count of 3 and a cleared source reproduce what the next start would find,
        // and the built-in page must come back.
        app.getWebInfo().prefs.edit().putInt("bootFails", 3).apply();
        app.getWebInfo().source = null; // as at the next start
        assertBuiltIn();
    }

    @Test
    public void zipWithWrongSha256IsNotInstalledNorTriedAgainWithinTenMinutes() throws Exception {
        JSONObject config = config();
        // The expected hash becomes the SHA-256 of zero bytes, so the served zip can never match
        // it.
        config.getJSONObject("bundle").put("sha256", StubServer.sha256(new byte[0]));
        startWith(config);
        // The zip was fetched, yet no 2.1.0 folder may be left behind.
        assertTrue(StubServer.requests().toString().contains("/dl/web-2.1.0.zip"));
        assertFalse(new File(app.getWebInfo().webRoot, "2.1.0").exists());
        assertBuiltIn();
        // Clears the request log so the second run shows only its own requests. That run must not
        // ask for any /dl/ path again.
        StubServer.clearRequests();
        new MainActivityTask(act, 1).run();
        app.getUpdater().executor.submit(() -> { }).get();
        assertFalse(StubServer.requests().toString().contains("/dl/"));
    }

    @Test
    public void zipWithEntryOutsideItsFolderIsNotInstalled() throws Exception {
        // Builds a zip in memory with index.html and "../evil.html". Its hash below is correct, so
        // only the entry name can make the install fail.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"index.html", "../evil.html"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("<head></head>".getBytes());
            }
        }
        StubServer.putFile("slip.zip", bytes.toByteArray());
        JSONObject config = config();
        config.put("bundle", new JSONObject().put("ver", "6.6.6").put("sha256", StubServer.sha256(bytes.toByteArray()))
                .put("urls", new JSONArray().put("/dl/slip.zip")));
        startWith(config);
        File webRoot = app.getWebInfo().webRoot;
        // Neither the version folder nor a file escaped into webRoot may exist.
        assertFalse(new File(webRoot, "6.6.6").exists() || new File(webRoot, "evil.html").exists());
        assertBuiltIn();
    }
}
