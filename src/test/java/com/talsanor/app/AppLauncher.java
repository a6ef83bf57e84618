/*
 * Prints the gateway's base URL and the enter URL with the current token, which sets the sdgw
 * cookie and redirects to "/". After that it loops until the deadline. Each pass advances the main
 * looper, opens any activity the application recorded as started, and prints the WebView's URL
 * whenever it changes. findWebView searches the current window's view tree for that WebView.
 */
package com.talsanor.app;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import app.gateway.LocalGateway;
import app.stub.StubServer;

import com.talsanor.app.ui.SplashActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (README: start command): the App from the manifest, then the launcher activity, and
 * every activity it starts, while the main looper and its clock follow real time for -Dlauncher.seconds (default 30).
 * The stand-in remote server from stubs/ runs beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StubServer.start();
        App app = (App) RuntimeEnvironment.getApplication();
        LocalGateway gateway = (LocalGateway) app.startupTask.getValue();
        String base = "http://127.0.0.1:" + gateway.port;
        System.out.println("gateway: " + base);
        System.out.println("entry:   " + base + "/__gw/enter?k=" + gateway.handler.token + "&next=/");
        Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("activity: " + current.getClass().getSimpleName());
        String lastUrl = null;
        // launcher.seconds is read as a Long, with 30 as the default, and turned into
        // milliseconds.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("launcher.seconds", 30L);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50L);
            // Sleeping and idling by the same 50 ms keeps the looper's clock roughly with wall
            // time.
            ShadowLooper.idleMainLooper(50L, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The class comes from the intent's component and is built with that intent, so
                // its extras reach the activity.
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(cls, next).setup().get();
                System.out.println("activity: " + cls.getSimpleName());
            }
            WebView webView = findWebView(current.getWindow().getDecorView());
            String url = webView == null ? null : ((ShadowWebView) shadowOf(webView)).getLastLoadedUrl();
            // Only a URL that differs from the last printed one is printed.
            if (url != null && !url.equals(lastUrl)) {
                lastUrl = url;
                System.out.println("webview: " + url);
            }
        }
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found, or null if there is
     * none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
