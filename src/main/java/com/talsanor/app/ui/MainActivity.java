/*
 * Shows the web app in a WebView that loads the local gateway's entry URL, built from the
 * gateway's port and token, under a loading overlay and an error overlay. The WebView is made in
 * code and inserted at index 0 of root, so the overlays from the layout stay above it, and
 * setupWebView can swap it for a new one. A hand-built ActivityResultRegistry sends the file
 * picker and permission launches through startActivityForResult and requestPermissions, and both
 * kinds of result come back through dispatchResult. Back presses ask the page first, and each
 * resume installs an apk that was held back for the unknown-sources permission.
 */
package com.talsanor.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityOptionsCompat;

import app.gateway.LocalGateway;
import app.screen.ActionClickListener;
import app.screen.BackPressCallback;
import app.screen.MainChromeClient;
import app.screen.MainResultCallback;
import app.screen.MainWebViewClient;
import app.update.UpdateManager;

import com.talsanor.app.App;
import com.talsanor.app.R;
import com.talsanor.app.bridge.NativeBridge;

import java.io.File;

/**
 * Hosts the web app, served by the local gateway, in a WebView under a loading and an error overlay.
 */
public final class MainActivity extends Activity {
    // the page may set window.__SD_onBack; it returns true when the page handled back itself
    private static final String BACK_SCRIPT =
            "(function(){try{if(window.__SD_onBack&&window.__SD_onBack())return 'handled';}catch(e){}return 'none';})()";

    public WebView webView;
    public FrameLayout root;
    public View loadingOverlay;
    public View errorOverlay;
    /**
     * False from the start of each load until a page finishes or showErrorOverlay runs.
     */
    public boolean loaded;
    public long lastBackTime;
    public ValueCallback<Uri[]> fileCallback;
    public Uri pendingUploadUri;
    public PermissionRequest pendingPermissionRequest;
    public ActivityResultLauncher<Intent> filePickerLauncher;
    public ActivityResultLauncher<String[]> permissionLauncher;

    // The activity-result API without ComponentActivity: launches go through the framework calls,
    // their results come back through dispatchResult.
    public final ActivityResultRegistry registry = new ActivityResultRegistry() {
        @Override
        public <I, O> void onLaunch(int requestCode, ActivityResultContract<I, O> contract, I input, ActivityOptionsCompat options) {
            Intent intent = contract.createIntent(MainActivity.this, input);
            // The permissions contract builds an intent with this action that is not meant to
            // start an activity, so its permission array goes to requestPermissions under the same
            // request code, and the answer can come back under that code.
            if (ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                requestPermissions(intent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS), requestCode);
            } else {
                startActivityForResult(intent, requestCode);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        root = findViewById(R.id.root);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        errorOverlay = findViewById(R.id.errorOverlay);
        findViewById(R.id.retryButton).setOnClickListener(new ActionClickListener(this, 0));
        findViewById(R.id.diagnosticsButton).setOnClickListener(new ActionClickListener(this, 1));
        // Both launchers are registered in onCreate, before the WebView exists, so they are ready
        // before the page can ask for a file or a permission.
        filePickerLauncher = registry.register("file", new ActivityResultContracts.StartActivityForResult(),
                new MainResultCallback(this, 0));
        permissionLauncher = registry.register("permissions", new ActivityResultContracts.RequestMultiplePermissions(),
                new MainResultCallback(this, 1));
        setupWebView();
        loadGateway();
    }

    // builds a new WebView, replacing the old one (a dead one after a render-process crash)
    public void setupWebView() {
        // The old WebView is taken out of the layout and destroyed first, so only one WebView is
        // ever attached to root.
        if (webView != null) {
            root.removeView(webView);
            webView.destroy();
        }
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setWebChromeClient(new MainChromeClient(this));
        // The bridge is added before any URL loads, so the first page can already see it under
        // StarDreamNative.
        webView.addJavascriptInterface(new NativeBridge(this, (App) getApplication()), "StarDreamNative");
        // Index 0 puts the WebView beneath the overlays that the layout already holds.
        root.addView(webView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void loadGateway() {
        // a new load: the next finished page hides the loading overlay again
        loaded = false;
        LocalGateway gateway = (LocalGateway) ((App) getApplication()).startupTask.getValue();
        webView.loadUrl("http://127.0.0.1:" + gateway.port + "/__gw/enter?k=" + gateway.handler.token + "&next=/");
    }

    public void showErrorOverlay() {
        // Counts the failed load as finished, so the onPageFinished that follows it neither
        // resets bootFails nor fades the overlays.
        loaded = true;
        loadingOverlay.setVisibility(View.GONE);
        errorOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An apk that waited for the unknown-sources permission is installed once the user is back with it
        UpdateManager updater = ((App) getApplication()).getUpdater();
        File pending = updater.pendingInstallFile;
        // canRequestPackageInstalls only exists from API 26, so older versions go straight to the
        // install.
        if (pending != null && (Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls())) {
            // Cleared before installing, so a later resume does not start the same install a
            // second time.
            updater.pendingInstallFile = null;
            updater.installApk(this, pending);
        }
    }

    @Override
    public void onBackPressed() {
        // evaluateJavascript hands the script's result to the callback as a JSON value, so the
        // strings arrive quoted; the callback decides what to do when the page did not handle
        // back.
        webView.evaluateJavascript(BACK_SCRIPT, new BackPressCallback(webView, this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the registry, which finds the callback by request code and ignores
        // codes it did not issue.
        registry.dispatchResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission answer is repackaged as the Intent that RequestMultiplePermissions
        // parses, with the two extras it reads and RESULT_OK, so the permissions launcher's
        // callback gets its usual map of results.
        registry.dispatchResult(requestCode, RESULT_OK, new Intent()
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults));
    }
}
