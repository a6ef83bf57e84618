package com.talsanor.app.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import app.bridge.TokenVault;
import app.screen.DispatchRunnable;
import app.screen.SplashAnimationListener;
import app.screen.SplashNavigator;
import app.screen.StatusTextUpdater;
import app.update.BackgroundTask;

import com.talsanor.app.App;
import com.talsanor.app.R;
import com.talsanor.app.migrate.JsonDoneCallback;
import com.talsanor.app.migrate.LegacyDataImporter;
import com.talsanor.app.migrate.LegacyMigrator$Bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Launcher: plays the logo animation, starts the route config load, imports the old app's data
 * once, then opens MainActivity.
 */
public final class SplashActivity extends Activity {
    // the legacy page reads its own localStorage and hands it to the bridge as JSON
    private static final String LEGACY_PAGE = "<script>(function(){var o={};try{for(var i=0;i<localStorage.length;i++)"
            + "{var k=localStorage.key(i);o[k]=localStorage.getItem(k);}}catch(e){}"
            + "StarDreamMigrator.done(JSON.stringify(o));})()</script>";

    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextView statusText;
    public boolean navigating;
    public boolean migrated;
    public long showUntil;
    // holds the hidden migration WebView; the importer destroys it when done
    public final Ref.ObjectRef webViewRef = new Ref.ObjectRef();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        statusText = findViewById(R.id.statusText);
        View logo = findViewById(R.id.logo);
        // the splash stays at least as long as the intro animation
        showUntil = SystemClock.uptimeMillis() + 900L;

        AnimatorSet intro = new AnimatorSet();
        intro.playTogether(ObjectAnimator.ofFloat(logo, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(logo, "scaleX", 0.6f, 1f), ObjectAnimator.ofFloat(logo, "scaleY", 0.6f, 1f));
        intro.setDuration(700L);
        AnimatorSet settle = new AnimatorSet();
        settle.playTogether(ObjectAnimator.ofFloat(logo, "scaleX", 1f, 1.06f, 1f),
                ObjectAnimator.ofFloat(logo, "scaleY", 1f, 1.06f, 1f));
        settle.setDuration(1200L);
        intro.addListener(new SplashAnimationListener(this, settle));
        intro.start();

        App app = (App) getApplication();
        new Thread(new DispatchRunnable(1, app), "splash-config").start();

        TokenVault vault = (TokenVault) app.sessionStore.getValue();
        if (vault.prefs.getBoolean("migrated_from_v8", false)) {
            migrated = true;
            setStatus("正在连接线路…");
            tryNavigate();
        } else {
            setStatus("正在迁移旧版数据…");
            startLegacyImport(vault);
        }
    }

    private void startLegacyImport(TokenVault vault) {
        LegacyDataImporter importer = new LegacyDataImporter(this, vault);
        Ref.BooleanRef doneRef = new Ref.BooleanRef();
        Function0<Unit> onFinished = () -> {
            migrated = true;
            setStatus("正在连接线路…");
            tryNavigate();
            return Unit.INSTANCE;
        };
        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new LegacyMigrator$Bridge(importer,
                new JsonDoneCallback(handler, doneRef, importer, webViewRef, onFinished)), "StarDreamMigrator");
        webViewRef.element = webView;
        // the base URL puts the page on the legacy origin, whose storage holds the old app's data
        webView.loadDataWithBaseURL("https://legacy-web.example/", LEGACY_PAGE, "text/html", "utf-8", null);
        // a page that never answers finishes the import with no data
        handler.postDelayed(new BackgroundTask(doneRef, importer, webViewRef, onFinished, 1), 5000L);
    }

    private void setStatus(String text) {
        handler.post(new StatusTextUpdater(this, text, 0));
    }

    // goes on once the import is done and the intro has had its time; mode 1 comes back here
    public void tryNavigate() {
        if (navigating || !migrated || isFinishing()) {
            return;
        }
        long wait = showUntil - SystemClock.uptimeMillis();
        if (wait > 0) {
            handler.postDelayed(new SplashNavigator(this, 1), wait);
            return;
        }
        navigating = true;
        setStatus("即将进入…");
        handler.postDelayed(new SplashNavigator(this, 0), 300L);
    }
}
