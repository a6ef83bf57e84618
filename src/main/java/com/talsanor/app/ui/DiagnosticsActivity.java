/*
 * Draws the route selector's state as plain text: a summary line with the active route's key, the
 * config version and its built-in and expired flags, then one line per candidate with flavor,
 * status, latency, last IP, last error and remaining cooldown. refreshStatus runs on each resume
 * and queues one delayed runnable on the main-thread handler, and onPause empties that handler's
 * queue. Each button hands its job to a listener object built with this activity. The single
 * background thread is shut down in onDestroy.
 */
package com.talsanor.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import app.gateway.NamedThreadFactory;
import app.routing.HostState;
import app.routing.Route;
import app.routing.RouteFlavor;
import app.routing.RouteSelector;
import app.routing.RouteSettings;
import app.screen.ActionClickListener;
import app.screen.DiagnosticsClickListener;
import app.screen.DispatchRunnable;
import app.screen.ExitDiagnosticsListener;

import com.talsanor.app.App;
import com.talsanor.app.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the route state (active route, config, every candidate), refreshed every second while
 * visible, with buttons to probe, pull the config, add a host, contact support and copy it all.
 */
public final class DiagnosticsActivity extends Activity {

    /**
     * One worker thread for this screen; after the shutdown in onDestroy, new submissions are
     * rejected.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
    /**
     * Bound to the main looper, so runnables it runs may touch the views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextView summaryText;
    public TextView candidatesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);
        summaryText = findViewById(R.id.summaryText);
        candidatesText = findViewById(R.id.candidatesText);
        App app = (App) getApplication();
        findViewById(R.id.probeAllButton).setOnClickListener(new DiagnosticsClickListener(this, app, 0));
        findViewById(R.id.pullConfigButton).setOnClickListener(new DiagnosticsClickListener(this, app, 1));
        findViewById(R.id.addHostButton).setOnClickListener(new DiagnosticsClickListener(this, app, 2));
        findViewById(R.id.telegramButton).setOnClickListener(new DiagnosticsClickListener(this, app, 3));
        findViewById(R.id.copyButton).setOnClickListener(new ActionClickListener(this, 2));
        findViewById(R.id.backToMainButton).setOnClickListener(new ExitDiagnosticsListener(this, true));
        findViewById(R.id.closeButton).setOnClickListener(new ExitDiagnosticsListener(this, false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token matches every pending callback and message, so no delayed refresh stays
        // queued while the screen is hidden.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    // shows the current state and asks for the next refresh in a second
    public void refreshStatus() {
        App app = (App) getApplication();
        RouteSelector selector = app.getRouteState();
        RouteSettings config = app.getConfig().remote;
        // activeRoute is volatile and may change at any time, so it is read once and the same
        // value is used for the whole summary.
        Route active = selector.activeRoute;
        summaryText.setText("当前线路：" + (active == null ? "无" : active.toKey())
                + "\n配置版本：v" + config.version
                + (config.enabled ? "（内置）" : "") + (config.dirty ? "（已过期）" : ""));

        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis();
        // snapshot copies the list under the selector's lock, so building the text does not hold
        // that lock.
        for (HostState state : selector.snapshot()) {
            Route route = state.route;
            sb.append(route.host).append(" · ");
            if (route.flavor == RouteFlavor.SYSTEM_DNS) {
                sb.append("系统 DNS");
            } else if (route.flavor == RouteFlavor.DIRECT_IP) {
                sb.append("IP 直连");
            } else {
                sb.append("伪装 SNI(").append(route.decoy).append(')');
            }
            // start is -1 after a failed probe, which is shown as "-" instead of a latency.
            sb.append("  ").append(state.status.name())
                    .append("  ").append(state.start >= 0 ? state.start + "ms" : "-")
                    .append("  IP ").append(state.lastMessage == null ? "-" : state.lastMessage);
            if (state.lastError != null && state.lastError.length() != 0) {
                sb.append("  错误：").append(state.lastError);
            }
            // The remaining cooldown is rounded up to whole seconds: 1500 ms left gives (1500 +
            // 999) / 1000 = 2 s, and exactly 1000 ms gives 1 s.
            if (state.retryAtMillis > now) {
                sb.append("  冷却 ").append((state.retryAtMillis - now + 999) / 1000).append('s');
            }
            sb.append('\n');
        }
        candidatesText.setText(sb.length() == 0 ? "没有候选线路" : sb);

        // Clearing first keeps at most one refresh queued, even when refreshStatus is called again
        // before the last post has run.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new DispatchRunnable(0, this), 1000L);
    }
}
