/*
 * Tests MainActivity's WebView wiring by calling its WebViewClient and WebChromeClient through
 * Robolectric shadows, as WebView itself would. A fresh activity is built in a field initializer
 * for each test. The page it loads is the local gateway's entry URL, which carries the gateway's
 * port and token. The tests cover the entry redirect and cookie, page-finish timing, load errors
 * and retry, link routing, back handling, file chooser results and camera and microphone
 * permission requests.
 */
package com.talsanor.app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.view.View;
import android.webkit.*;
import androidx.core.content.FileProvider;
import app.gateway.LocalGateway;
import app.stub.StubServer;
import com.talsanor.app.App;
import com.talsanor.app.R;
import java.lang.reflect.Field;
import java.net.*;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowWebView web = shadowOf(main.webView);
    private final WebViewClient client = web.getWebViewClient();

    private String entryUrl() {
        LocalGateway gateway = (LocalGateway) app.startupTask.getValue();
        return "http://127.0.0.1:" + gateway.port + "/__gw/enter?k=" + gateway.handler.token + "&next=/";
    }

    private static WebResourceRequest request(String url) {
        // A minimal request that reports a main-frame navigation with a user gesture. Method and
        // headers are null because these tests never need them.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return null; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void loadsGatewayEntry() throws Exception {
        // On setup the activity must have loaded exactly this entry URL and registered the bridge.
        assertEquals(entryUrl(), web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("StarDreamNative"));
        HttpURLConnection enter = (HttpURLConnection) new URL(entryUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be checked directly.
        enter.setInstanceFollowRedirects(false);
        assertEquals(302, enter.getResponseCode());
        assertEquals("/", enter.getHeaderField("Location"));
        // The regex removes everything up to "k=" and everything from "&" on. For example,
        // "...enter?k=abc&next=/" leaves "abc".
        String token = entryUrl().replaceAll(".*k=|&.*", "");
        // The entry sets a cookie named sdgw whose value is the token, followed by attributes
        // after the ";".
        assertTrue(enter.getHeaderField("Set-Cookie").startsWith("sdgw=" + token + ";"));
    }

    @Test
    public void pageLoadedHidesOverlayThenChecksUpdate() {
        StubServer.start();
        // Loads the served config, whose apk entry is 2.0.2 with versionCode 11, so the update
        // check has a newer version to offer.
        assertTrue(app.getConfig().load(app.getRouteState(), app.getSettings(), "test"));
        client.onPageFinished(main.webView, entryUrl());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Within 1 s of the page finishing, the loading overlay is gone but no update dialog has
        // appeared yet.
        assertEquals(View.GONE, main.loadingOverlay.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // At 2.4 s there is still no dialog; by 2.5 s it has shown. So the update check fires more
        // than 2.4 s and at most 2.5 s after the page finishes.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("发现新版本 v2.0.2", dialog.getTitle());
        // The dialog message must end with the apk notes from the config, after a blank line.
        assertTrue(dialog.getMessage().toString().endsWith("\n\n修复问题"));
        assertTrue(dialog.isCancelable());
    }

    @Test
    public void mainFrameErrorThenRetry() throws Exception {
        SharedPreferences prefs = app.getWebInfo().prefs;
        // A main-frame ERROR_CONNECT followed by onPageFinished must count one boot failure, show
        // the error overlay and hide the loading overlay.
        client.onReceivedError(main.webView, request(entryUrl()), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        });
        client.onPageFinished(main.webView, entryUrl());
        assertEquals(1, prefs.getInt("bootFails", 0));
        assertEquals(View.VISIBLE, main.errorOverlay.getVisibility());
        assertEquals(View.GONE, main.loadingOverlay.getVisibility());

        StubServer.start();
        StubServer.clearRequests();
        // Loading about:blank first means the entry URL showing up again as the last loaded URL
        // proves the retry reloaded it.
        main.webView.loadUrl("about:blank");
        main.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, main.errorOverlay.getVisibility());
        assertEquals(View.VISIBLE, main.loadingOverlay.getVisibility());
        assertEquals(entryUrl(), web.getLastLoadedUrl());
        // Retry also triggers a probe off the main thread, so this polls for up to 100 × 100 ms =
        // 10 s.
        for (int i = 0; i < 100 && !StubServer.requests().contains("GET line1.talsanor.example /probe"); i++) {
            Thread.sleep(100);
        }
        assertTrue(StubServer.requests().contains("GET line1.talsanor.example /probe"));
        client.onPageFinished(main.webView, entryUrl());
        // A page that finishes without an error resets the boot failure count to 0.
        assertEquals(0, prefs.getInt("bootFails", 0));
    }

    @Test
    public void linksStayOrOpenOutside() {
        // The same gateway origin with another path stays in the WebView. An https link to another
        // host and a tel: link open outside. An unknown scheme neither stays nor starts anything.
        assertEquals("kept", follow(entryUrl().replace("__gw/enter", "page")));
        assertEquals("https://www.talsanor.example/a", follow("https://www.talsanor.example/a"));
        assertEquals("tel:10086", follow("tel:10086"));
        assertNull(follow("foo://bar"));
    }

    // "kept" in the WebView, else the URL opened outside, or null
    private String follow(String url) {
        // shouldOverrideUrlLoading returning false means the WebView goes on loading the URL
        // itself.
        boolean kept = !client.shouldOverrideUrlLoading(main.webView, request(url));
        Intent out = shadowOf(main).getNextStartedActivity();
        return kept ? "kept" : out == null ? null : out.getDataString();
    }

    @Test
    public void backAsksThePage() {
        // Back first asks the page through evaluateJavascript. With the answer "none" and history
        // present, the WebView goes back. Without history, the first press shows a toast and the
        // second finishes the activity.
        web.setCanGoBack(true);
        back("\"none\"");
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        back("\"none\"");
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back("\"none\"");
        assertTrue(main.isFinishing());
    }

    private void back(String pageAnswer) {
        main.onBackPressed();
        // evaluateJavascript hands results back as JSON, so the page's string answer arrives
        // wrapped in quotes.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    // what the page gets for this chooser result
    private Uri[] choose(int result, Intent data) {
        // Starts as {Uri.EMPTY} so that a callback given null can be told apart from no callback
        // at all.
        Uri[][] got = {{Uri.EMPTY}};
        web.getWebChromeClient().onShowFileChooser(main.webView, uris -> got[0] = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return null; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        // Delivers the chosen result code and data for the exact intent the chooser started for a
        // result.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, result, data);
        return got[0];
    }

    @Test
    public void fileChooserResultsReachThePage() throws Exception {
        // Clearing this cache forces FileProvider to read its roots again for this test's
        // application.
        Field roots = FileProvider.class.getDeclaredField("sCache"); // static: an earlier test's folders
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Uri a = Uri.parse("content://m/1"), b = Uri.parse("content://m/2");
        // One pick arrives as the intent's data and reaches the page as a one-element array.
        assertArrayEquals(new Uri[]{a}, choose(Activity.RESULT_OK, new Intent().setData(a)));
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent several = new Intent();
        several.setClipData(clip);
        // Several picks arrive as ClipData and must reach the page as all of its items, in order.
        assertArrayEquals(new Uri[]{a, b}, choose(Activity.RESULT_OK, several));
        // RESULT_OK with no data must still give the page a URI under the app's own FileProvider
        // authority.
        assertTrue(choose(Activity.RESULT_OK, null)[0].toString().startsWith("content://com.talsanor.app.fileprovider/"));
        // Cancelling must hand the page null.
        assertNull(choose(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void cameraAndMicOnlyWithPermissions() {
        // granted[0] stays null until grant or deny is called. deny sets it to an empty array, so
        // null means the request is still pending.
        String[][] granted = {null};
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return null; }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { granted[0] = new String[0]; }
        };
        WebChromeClient chrome = web.getWebChromeClient();
        chrome.onPermissionRequest(request);
        assertNull(granted[0]);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, asked.requestedPermissions);
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so only the camera is granted and
        // only the video capture resource must reach the page.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, -1});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted[0]);

        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        // With both permissions already held, the request must be granted at once with both
        // resources, without asking again.
        chrome.onPermissionRequest(request);
        assertEquals(2, granted[0].length);
    }
}
