/*
 * Drives the main WebView's page lifecycle and navigation. The first finished page resets the
 * stored bootFails counter, fades out the loading overlay and schedules the post-load checks.
 * Main-frame errors and render-process loss each add one to that counter. Navigation under the
 * local gateway origin stays in the WebView; every other URL is kept out of it, and a fixed set of
 * schemes is handed to CommonUtils.openUrl.
 */
package app.screen;

import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talsanor.app.ui.MainActivity;

import app.gateway.LocalGateway;
import app.support.CommonUtils;

import java.util.Locale;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        MainActivity act = this.activity;
        // The loaded flag limits this to the first finish; it is reset when the renderer is lost.
        if (act.loaded) {
            return;
        }

        act.loaded = true;

        SharedPreferences prefs = CommonUtils.getApp().getWebInfo().prefs;
        // Writes only when the counter is non-zero, so a healthy start makes no preference write.
        if (prefs.getInt("bootFails", 0) != 0) {
            prefs.edit().putInt("bootFails", 0).apply();
        }
        View overlay = act.loadingOverlay;
        overlay.animate().alpha(0f).setDuration(300L).withEndAction(new MainActivityTask(act, 0)).start();
        // The update and bundle checks run 2.5 s after the first page finish, apart from the 300
        // ms fade.
        view.postDelayed(new MainActivityTask(act, 1), 2500L);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Sub-resource failures are ignored; only a main-frame error counts as a boot failure and
        // shows the error overlay.
        if (!request.isForMainFrame()) {
            return;
        }

        error.getErrorCode();
        error.getDescription();
        SharedPreferences prefs = CommonUtils.getApp().getWebInfo().prefs;
        prefs.edit().putInt("bootFails", prefs.getInt("bootFails", 0) + 1).apply();
        this.activity.showErrorOverlay();
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        detail.didCrash();
        SharedPreferences prefs = CommonUtils.getApp().getWebInfo().prefs;
        prefs.edit().putInt("bootFails", prefs.getInt("bootFails", 0) + 1).apply();

        MainActivity act = this.activity;
        act.loaded = false;
        act.runOnUiThread(new MainActivityTask(act, 2));
        // Returning true tells the WebView the app handled the renderer loss, so the app process
        // is not killed. The rebuild goes through mode 2 on the UI thread.
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();

        String localBase = "http://127.0.0.1:" + ((LocalGateway) CommonUtils.getApp().startupTask.getValue()).port;
        String uriString = uri.toString();
        if (kotlin.text.StringsKt.startsWith(uriString, localBase + "/", false)) {
            return false; // stay inside the WebView for local content
        }

        String lower = uri.getScheme();
        if (lower != null) {
            lower = lower.toLowerCase(Locale.ROOT);
        } else {
            lower = null;
        }

        if (lower != null) {
            switch (lower) {
                case "http":
                case "https":
                case "tel":
                case "mailto":
                case "tg":
                case "intent":
                case "weixin":
                case "alipay":
                case "alipays":
                    MainActivity act = this.activity;
                    CommonUtils.openUrl(act, uri);
                    return true;
            }
        }
        // Unlisted or missing schemes are also consumed, so they neither load nor open elsewhere.
        return true;
    }
}
