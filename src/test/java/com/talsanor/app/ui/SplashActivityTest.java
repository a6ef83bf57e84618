/*
 * Tests SplashActivity's start-up flow. When migration has not been marked done, the activity
 * loads a hidden WebView page whose migrator bridge returns legacy data as JSON. Selected keys are
 * copied into the token vault, migration is marked done, and MainActivity opens. The vault's
 * SharedPreferences are read directly to check what was imported. start() plays the page's answer,
 * or silence, and then advances the main looper by 6 s so that any time-out path also completes.
 */
package com.talsanor.app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.*;
import android.webkit.WebView;
import app.bridge.TokenVault;
import app.gateway.LocalGateway;
import com.talsanor.app.App;
import com.talsanor.app.migrate.LegacyMigrator$Bridge;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final SharedPreferences vault = ((TokenVault) app.sessionStore.getValue()).prefs;

    // a first start; the hidden page answers json, or never (null)
    private SplashActivity start(String json) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing may start before the hidden page has answered or timed out.
        assertNull(shadowOf(app).getNextStartedActivity());
        if (json != null) {
            WebView page = (WebView) splash.webViewRef.element;
            ((LegacyMigrator$Bridge) shadowOf(page).getJavascriptInterface("StarDreamMigrator")).done(json);
        }
        // 6 s of looper time is enough for a silent page to be given up on, so start(null) still
        // ends with MainActivity started.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        return splash;
    }

    private void assertWentOn(SplashActivity splash) {
        // The migration flag must be set after every outcome, including malformed JSON and a
        // silent page, so the import is not tried again.
        assertTrue(vault.getBoolean("migrated_from_v8", false));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void showsStatusThenOpensMain() {
        // Marking migration done beforehand skips the hidden page, leaving only the status text
        // and the hand-off to MainActivity to check.
        vault.edit().putBoolean("migrated_from_v8", true).commit();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        SplashActivity splash = controller.get();
        assertEquals("正在启动…", splash.statusText.getText().toString());
        controller.start().resume().visible();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("即将进入…", splash.statusText.getText().toString());
        assertWentOn(splash);
    }

    @Test
    public void firstStartImportsLegacyData() throws Exception {
        // The token key is stored as "token", and the other two keys are stored under a "kv:"
        // prefix.
        assertWentOn(start("{\"stardream_token\":\"t1\",\"stardream_ref\":\"r1\",\"stardream_source\":\"s1\",\"other\":1}"));
        assertEquals("t1", vault.getString("token", null));
        assertEquals("r1", vault.getString("kv:stardream_ref", null));
        assertEquals("s1", vault.getString("kv:stardream_source", null));

        LocalGateway gateway = (LocalGateway) app.startupTask.getValue();
        // The gateway's root page must carry each imported value for the page's storage.
        String page = new String(new URL("http://127.0.0.1:" + gateway.port + "/").openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("('stardream_token',\"t1\")"));
        assertTrue(page.contains("('stardream_ref',\"r1\")"));
        assertTrue(page.contains("('stardream_source',\"s1\")"));

        // the second start does no import
        assertNull(Robolectric.buildActivity(SplashActivity.class).setup().get().webViewRef.element);
    }

    @Test
    public void existingTokenIsKept() {
        // A token already in the vault must not be replaced by the imported one.
        vault.edit().putString("token", "mine").commit();
        assertWentOn(start("{\"stardream_token\":\"t1\",\"stardream_ref\":\"r1\"}"));
        assertEquals("mine", vault.getString("token", null));
    }

    @Test
    public void malformedJsonAndSilentPageStillFinish() {
        SplashActivity splash = start("{not json");
        assertWentOn(splash);
        // After malformed JSON the hidden page's WebView must be destroyed.
        assertTrue(shadowOf((WebView) splash.webViewRef.element).wasDestroyCalled());
        // Clearing the vault also clears the migration flag, so the next start runs the import
        // again.
        vault.edit().clear().commit();
        splash = start(null);
        assertWentOn(splash);
        // A silent page still lets the app go on, but no token is imported.
        assertNull(vault.getString("token", null));
    }
}
