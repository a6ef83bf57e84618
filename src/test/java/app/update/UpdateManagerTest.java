/*
 * Tests the updater's app-update flow. It covers the dialog for a newer apk, forced versus
 * optional updates, a remembered "later", the up-to-date toast, and the download with SHA-256
 * check handed to the installer. It also covers waiting for the unknown-sources permission. serve
 * places an apk entry in the served config and loads it, check runs checkForUpdate and returns the
 * latest dialog, and updateNow presses the positive button and waits for the download.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.screen.DispatchRunnable;
import app.stub.StubServer;

import com.talsanor.app.App;
import com.talsanor.app.ui.MainActivity;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The app update against the stand-in server, whose default config offers apk 2.0.2 (versionCode 11). */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private App app;
    private MainActivity act;
    private JSONObject apk;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Clearing this map makes the provider build its roots again for this test's app folders.
        Field roots = FileProvider.class.getDeclaredField("sCache"); // static: an earlier test's folders
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = (App) RuntimeEnvironment.getApplication();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default apk entry offers versionCode 11.
        apk = new JSONObject(StubServer.defaultConfig()).getJSONObject("apk");
    }

    @After
    public void tearDown() {
        StubServer.setConfig(null);
    }

    // Serves the config with this apk entry and loads it as the splash does.
    private void serve(JSONObject apk) throws Exception {
        StubServer.setConfig(new JSONObject(StubServer.defaultConfig()).put("apk", apk).toString());
        // Runs the same dispatch step the splash runs, so the updater sees the new config.
        new DispatchRunnable(1, app).run();
    }

    private AlertDialog check(boolean manual) {
        app.getUpdater().checkForUpdate(act, manual);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void updateNow() throws Exception {
        check(true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click on the main looper, waits for the download on the updater's executor,
        // then runs what it posted back to the main thread.
        ShadowLooper.idleMainLooper();
        app.getUpdater().executor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void forcedUpdateCannotBeCancelledAndHasNoLater() throws Exception {
        // force true makes the dialog not cancelable and hides the negative button.
        serve(apk.put("force", true));
        AlertDialog dialog = check(false);
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void laterHidesVersionFromSilentCheckOnly() throws Exception {
        serve(apk);
        check(false).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // "Later" stores the offered versionCode 11.
        assertEquals(11, app.getUpdater().prefs.getInt("apkDismissedCode", 0));
        ShadowAlertDialog.reset();
        // The silent check now shows nothing, while a manual check still shows the dialog.
        assertNull(check(false));
        assertTrue(check(true).isShowing());
    }

    @Test
    public void manualCheckWithoutNewerApkSaysUpToDate() throws Exception {
        assertNull(check(true)); // the built-in config has no apk entry
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // versionCode 10 is also the app's own, as the bootstrap in LocalGatewayTest shows, so it
        // is not newer.
        serve(apk.put("versionCode", 10));
        assertNull(check(true));
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateNowDownloadsVerifiesAndInstalls() throws Exception {
        serve(apk.put("urls", new JSONArray().put("https://line3.talsanor.example/dl/x.apk").put("/dl/" + StubServer.APK)));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        updateNow();
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer gets the file through the app's FileProvider under apk/.
        assertEquals("content://com.talsanor.app.fileprovider/apk/TalsaNor-v2.0.2.apk", intent.getDataString());
    }

    @Test
    public void installWaitsForUnknownSourcesPermissionUntilUserIsBack() throws Exception {
        File apkFile = new File(app.getCacheDir(), "apk/TalsaNor-v2.0.2.apk");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without the permission, install opens the settings screen for unknown sources and keeps
        // the file pending.
        app.getUpdater().installApk(act, apkFile);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(act).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // A new MainActivity resuming after the grant must pick up the pending file and clear
        // pendingInstallFile. The install intent is started on the application.
        Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
        assertNull(app.getUpdater().pendingInstallFile);
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
    }

    @Test
    public void wrongSha256DeletesFileAndSaysSo() throws Exception {
        // A hash that cannot match must delete the downloaded file and show the failure toast.
        serve(apk.put("sha256", StubServer.sha256(new byte[0])));
        updateNow();
        assertFalse(new File(app.getCacheDir(), "apk/TalsaNor-v2.0.2.apk").exists());
        assertEquals("下载失败或校验不通过，请稍后重试或到官网下载", ShadowToast.getTextOfLatestToast());
    }
}
