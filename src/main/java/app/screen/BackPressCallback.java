/*
 * Handles the string result of a JavaScript call made when the back key is pressed. Only the
 * result "none" leads to native handling. In that case the WebView goes back in its history when
 * it can; otherwise a two-press exit window is tracked through the activity's lastBackTime.
 */
package app.screen;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.talsanor.app.ui.MainActivity;

public final class BackPressCallback implements ValueCallback<String> {
    public final WebView webView;
    public final MainActivity activity;

    public BackPressCallback(WebView webView, MainActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String result) {
        String cancelled = (String) result;

        // evaluateJavascript delivers a JSON value, so a string result arrives with its quotes.
        // Any other result, including null, leaves the press unhandled here.
        if ("\"none\"".equals(cancelled)) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
                return;
            }

            long now = System.currentTimeMillis();
            MainActivity activity = this.activity;
            long lastPress = activity.lastBackTime;

            // two back presses within 2 seconds closes the app
            if (now - lastPress < 2000L) {
                activity.finish();
            } else {
                // Example: last press at 10000 ms and now 11500 gives 1500 < 2000, so the activity
                // finishes. At 12500 instead, the new time is stored and a toast asks for another
                // press.
                activity.lastBackTime = now;
                Toast.makeText(activity, "再按一次退出", 0).show();
            }
        }
    }
}
