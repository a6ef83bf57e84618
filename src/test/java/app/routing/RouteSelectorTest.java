package app.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import app.stub.StubServer;
import app.support.CommonUtils;

import com.talsanor.app.App;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The routes as the app joins them (App from the manifest), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RouteSelectorTest {
    static final String L1 = "line1.talsanor.example";
    private App app;
    private RouteSelector selector;
    private RouteManager config;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.setConfig(null);
        app = (App) RuntimeEnvironment.getApplication();
        selector = app.getRouteState();
        config = app.getConfig();
    }

    @After
    public void tearDown() {
        StubServer.setConfig(null);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times every 50 ms, about 10 s, then asserts, so a condition that never
        // comes true fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private HostState state(String key) {
        for (HostState s : selector.snapshot()) {
            // A key is "host|FLAVOR", or has a third part such as
            // "line1.talsanor.example|DECOY_SNI|cdn.example.com".
            if (s.route.toKey().equals(key)) {
                return s;
            }
        }
        return null;
    }

    private void probedAll() throws InterruptedException {
        // awaitRoute returns once some route is up, while other probes may still be running.
        selector.awaitRoute(10000L);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) selector.executor;
        // Settled means no status is still UNKNOWN, no pool thread is active and the queue is
        // empty.
        waitFor(() -> selector.snapshot().stream().noneMatch(s -> s.status == HostState.Status.UNKNOWN)
                && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    private boolean received(String request) {
        return StubServer.requests().contains(request);
    }

    @Test
    public void builtinHostsAreProbedTheHeaviestBecomesActiveAndAnUnresolvableOneCoolsDown() throws Exception {
        assertTrue(config.remote.enabled);
        probedAll();
        assertEquals(3, selector.snapshot().size());
        assertEquals(L1, selector.activeRoute.host);
        HostState line1 = state(L1 + "|SYSTEM_DNS");
        assertEquals(HostState.Status.UP, line1.status);
        assertEquals(System.getProperty("stub.address", "127.0.0.1"), line1.lastMessage);
        // Zero means no down period, since a route is up.
        assertEquals(0L, selector.downSinceMillis);
        HostState line3 = state("line3.talsanor.example|SYSTEM_DNS");
        assertEquals(HostState.Status.DOWN, line3.status);
        assertEquals("DNS", line3.lastError);
        // The failed host may not be probed again until this retry time.
        assertTrue(line3.retryAtMillis > System.currentTimeMillis());
    }

    @Test
    public void newerConfigIsFetchedThroughTheRouteAppliedAndProbed() throws Exception {
        probedAll();
        StubServer.clearRequests();
        assertTrue(config.load(selector, app.getSettings(), "test"));
        assertTrue(received("GET " + L1 + " /config/routes.json"));
        assertEquals(2, config.remote.version);
        assertFalse(config.remote.enabled);
        assertNull(state("line3.talsanor.example|SYSTEM_DNS"));
        // The DIRECT_IP and DECOY_SNI flavors of line1 come from the new config and must come up.
        waitFor(() -> state(L1 + "|DIRECT_IP").status == HostState.Status.UP
                && state(L1 + "|DECOY_SNI|cdn.example.com").status == HostState.Status.UP);
        assertTrue(received("GET " + L1 + " /probe"));
        assertEquals(System.getProperty("stub.address", "127.0.0.1"), state(L1 + "|DIRECT_IP").lastMessage);
        // kept across a restart
        assertEquals(2, new RouteManager(app).remote.version);
    }

    @Test
    public void olderOrMalformedConfigIsRefused() throws Exception {
        probedAll();
        // Three configs are refused: version 1, which is not newer than the stored 1; an empty
        // domain list; and a body that is not JSON. Each must leave version 1 and enabled as they
        // were.
        for (String json : new String[] {"{\"version\":1,\"domains\":[{\"host\":\"line2.talsanor.example\"}]}",
                "{\"version\":7,\"domains\":[]}", "<html>busy</html>"}) {
            StubServer.setConfig(json);
            assertFalse(config.load(selector, app.getSettings(), "test"));
            assertEquals(1, config.remote.version);
            assertTrue(config.remote.enabled);
        }
    }

    @Test
    public void expiredConfigIsMarkedStale() throws Exception {
        probedAll();
        // An expiresAt of 1000 lies long past, so the config is applied but marked dirty.
        StubServer.setConfig("{\"version\":3,\"expiresAt\":1000,\"domains\":[{\"host\":\"line2.talsanor.example\"}]}");
        assertTrue(config.load(selector, app.getSettings(), "test"));
        assertEquals(3, config.remote.version);
        assertTrue(config.remote.dirty);
    }

    @Test
    public void mirrorGivesTheConfigWhenTheRouteFails() throws Exception {
        // Forces line3 as the active route. Its fetch fails, so load has to fall back to the
        // mirror host.
        selector.activeRoute = new Route("line3.talsanor.example", RouteFlavor.SYSTEM_DNS, null);
        StubServer.clearRequests();
        assertTrue(config.load(selector, app.getSettings(), "test"));
        assertTrue(received("GET mirror.talsanor.example /config/routes.json"));
        assertEquals(2, config.remote.version);
    }

    @Test
    public void networkChangeAndScheduleRefreshProbeAgain() throws Exception {
        probedAll();
        StubServer.clearRequests();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls onAvailable on every callback the app registered, as if a network had come up, and
        // a new probe of line1 must follow.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        waitFor(() -> received("GET " + L1 + " /probe"));
        probedAll();
        StubServer.clearRequests();
        // A scheduled refresh alone must also probe again.
        selector.scheduleRefresh("retry");
        waitFor(() -> received("GET " + L1 + " /probe"));
    }

    @Test
    public void failedCandidateIsNotProbedDuringCooldown() throws Exception {
        probedAll();
        HostState line2 = state("line2.talsanor.example|SYSTEM_DNS");
        // State fields are written under the selector's lock.
        selector.lock.lock();
        line2.status = HostState.Status.DOWN;
        // line2 is marked down with a retry one minute away.
        line2.retryAtMillis = System.currentTimeMillis() + 60000L;
        selector.lock.unlock();
        StubServer.clearRequests();
        selector.scheduleRefresh("test");
        // shutdown followed by awaitTermination waits for the probes scheduleRefresh queued. The
        // executor cannot take tasks afterwards.
        selector.executor.shutdown();
        assertTrue(selector.executor.awaitTermination(10, TimeUnit.SECONDS));
        assertTrue(received("GET " + L1 + " /probe"));
        assertFalse(received("GET line2.talsanor.example /probe"));
    }

    @Test
    public void activeRouteIsTheHeaviestThenTheFastest() throws Exception {
        // a has weight 5, while b and c take the default weight, 10 per RoutingRulesTest.
        RouteSettings settings = CommonUtils.parseConfig(new JSONObject("{\"version\":9,\"domains\":["
                + "{\"host\":\"a.example\",\"weight\":5,\"flavors\":[\"SYSTEM_DNS\"]},{\"host\":\"b.example\",\"flavors\":[\"SYSTEM_DNS\"]},"
                + "{\"host\":\"c.example\",\"flavors\":[\"SYSTEM_DNS\"]}]}"), "test");
        selector.applyConfig(settings);
        set("a.example", HostState.Status.UP, 1L);
        set("b.example", HostState.Status.UP, 50L);
        set("c.example", HostState.Status.UP, 20L);
        // Applying the config again reruns selection over the states set by hand. b and c outweigh
        // a, and c's 20 beats b's 50 even though a has 1.
        selector.applyConfig(settings);
        assertEquals("c.example", selector.activeRoute.host);
        set("c.example", HostState.Status.DOWN, -1L);
        selector.applyConfig(settings);
        // With c down, b still outweighs a despite a's lower latency.
        assertEquals("b.example", selector.activeRoute.host);
        set("a.example", HostState.Status.DOWN, -1L);
        set("b.example", HostState.Status.DOWN, -1L);
        selector.applyConfig(settings);
        // With every host down there is no active route, and the down period has a start time.
        assertNull(selector.activeRoute);
        assertTrue(selector.downSinceMillis > 0L);
    }

    private void set(String host, HostState.Status status, long latency) {
        HostState s = state(host + "|SYSTEM_DNS");
        s.status = status;
        // Here the start field stands for the probe latency that selection compares.
        s.start = latency;
    }
}
