/*
 * Drives DiagnosticsActivity as a user would. The activity is opened through MainActivity's
 * diagnostics button, its buttons are clicked, and the test checks the summary and candidate text,
 * toasts, clipboard and started intents. Work that runs off the main thread is waited for in two
 * ways: by polling route state until no host is UNKNOWN, or by awaiting a task on the activity's
 * executor. The main looper is then idled so posted UI updates run before views are read.
 */
package com.talsanor.app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.AlertDialog;
import android.content.*;
import android.widget.EditText;
import app.routing.HostState;
import app.stub.StubServer;
import com.talsanor.app.App;
import com.talsanor.app.R;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private DiagnosticsActivity diag;

    @Before
    public void open() {
        StubServer.start();
        // Resets the served config to the default, so pullConfigTellsWhetherItChanged sees the
        // default version however earlier tests left the JVM-wide state.
        StubServer.setConfig(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.diagnosticsButton).performClick();
        // Builds DiagnosticsActivity from the exact intent MainActivity fired, so any extras the
        // button set reach it.
        diag = Robolectric.buildActivity(DiagnosticsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void click(int id) {
        diag.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper before the caller reads views or
        // toasts.
        ShadowLooper.idleMainLooper();
    }

    private void probeAll() throws Exception {
        click(R.id.probeAllButton);
        // Polls for up to 200 × 50 ms = 10 s until no host status is UNKNOWN. It then advances the
        // main looper by 1 s so any delayed refresh of the text also runs.
        for (int i = 0; i < 200 && app.getRouteState().snapshot().stream().anyMatch(s -> s.status == HostState.Status.UNKNOWN); i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private String shown() {
        return diag.summaryText.getText() + "\n" + diag.candidatesText.getText();
    }

    @Test
    public void listsCandidatesAndRefreshes() throws Exception {
        // Before any probe, the screen shows config v1 marked as built in, and every candidate,
        // line3 included, is UNKNOWN.
        assertTrue(shown().contains("配置版本：v1（内置）"));
        assertTrue(shown().contains("line3.talsanor.example · 系统 DNS  UNKNOWN"));
        probeAll();
        assertTrue(shown().contains("当前线路：line1.talsanor.example"));
        assertTrue(shown().contains("line1.talsanor.example · 系统 DNS  UP"));
        // After probing, line3 must show DOWN with no IP, a DNS error and a cooldown. The \\d+
        // lets the remaining whole seconds vary from run to run.
        assertTrue(shown().matches("(?s).*line3.talsanor.example · 系统 DNS  DOWN  -  IP -  错误：DNS  冷却 \\d+s.*"));
    }

    @Test
    public void pullConfigTellsWhetherItChanged() throws Exception {
        // The first pull swaps the built-in v1 for the served config and reports a change. The
        // second pull fetches the same config and reports no update.
        assertEquals("线路配置已更新", pull());
        assertEquals("没有更新", pull());
    }

    private String pull() throws Exception {
        click(R.id.pullConfigButton);
        // An empty task is submitted to the executor that runs the pull and awaited. get throws if
        // that task has not completed within 30 s.
        diag.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    private void addHost(String text) {
        click(R.id.addHostButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The same toast is expected even for empty input, as the first call in addsHostByHand
        // shows.
        assertEquals("已加入探测", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addsHostByHand() throws Exception {
        StubServer.clearRequests();
        addHost("");
        // Empty text must add no host.
        assertTrue(app.getRouteState().hosts.isEmpty());
        // Scheme, upper case and path must be stripped, leaving only the lower-cased host name.
        addHost("HTTPS://Line9.Example.com/some/path");
        assertTrue(app.getRouteState().hosts.contains("line9.example.com"));
        // The probe of the new host reaches the stub, which answers every host name on one
        // address. This polls for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !StubServer.requests().contains("GET line9.example.com /probe"); i++) {
            Thread.sleep(50);
        }
        assertTrue(StubServer.requests().contains("GET line9.example.com /probe"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shown().contains("line9.example.com · 系统 DNS"));
    }

    @Test
    public void telegramAppOrWebPage() {
        click(R.id.telegramButton);
        // With no activity for https registered, the tg: link itself is started.
        assertEquals("tg://resolve?domain=example_bot", shadowOf(app).getNextStartedActivity().getDataString());
        // From here Robolectric makes startActivity throw when nothing resolves the intent. After
        // an https browser is registered, the second click is expected to fall back to the web
        // page.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("web", "web.B");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addDataScheme("https");
        https.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, https);
        click(R.id.telegramButton);
        assertEquals("https://t.me/example_bot", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void copiesDiagnostics() throws Exception {
        probeAll();
        click(R.id.copyButton);
        assertEquals("诊断信息已复制", ShadowToast.getTextOfLatestToast());
        // The split limit of 3 keeps the whole JSON block in text[2], even if it contains
        // newlines.
        String[] text = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().split("\n", 3);
        assertTrue(text[0].startsWith("StarDream Android 2.0.1(10) web=builtin cfg=v1"));
        assertTrue(text[1].startsWith("device="));
        JSONObject json = new JSONObject(text[2]);
        assertEquals("line1.talsanor.example", json.getJSONObject("active").getString("host"));
        assertEquals(3, json.getJSONArray("candidates").length());
    }

    @Test
    public void exitsDoWhatTheirFlagSays() {
        click(R.id.closeButton);
        assertTrue(diag.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // open() builds a fresh MainActivity and reassigns diag, so the second exit button is
        // tested on an activity that is not finishing yet.
        open();
        click(R.id.backToMainButton);
        assertTrue(diag.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
