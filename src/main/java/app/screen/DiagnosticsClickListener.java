/*
 * One click listener type serves every diagnostics button, and the mode fixed at construction
 * picks the action. Mode 0 queues a kind-4 DispatchTask per host snapshot on the route selector's
 * executor, then schedules a refresh. Mode 1 runs a kind-6 task on the activity's executor. Mode 2
 * opens an input dialog whose positive button hands the EditText to DialogClickListener mode 0.
 * Any other mode opens a Telegram chat.
 */
package app.screen;

import app.routing.HostState;
import app.routing.RouteSelector;
import app.runtime.DispatchTask;
import app.support.CommonUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talsanor.app.App;
import com.talsanor.app.ui.DiagnosticsActivity;

// buttons of the diagnostics screen: probe all hosts, pull the host config, add a host by hand, open Telegram
public final class DiagnosticsClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; the two-argument constructor fixes it at 0.
     */
    public final int mode;
    public final App app;
    public final DiagnosticsActivity activity;

    public DiagnosticsClickListener(App app, DiagnosticsActivity activity) {
        this.mode = 0;
        this.app = app;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                RouteSelector routeSelector = this.app.getRouteState();
                // Each host in the snapshot gets its own task, and the single refresh below is
                // scheduled only after all of them are queued.
                for (HostState hostState : routeSelector.snapshot()) {
                    routeSelector.executor.execute(new DispatchTask(routeSelector, 4, hostState));
                }
                routeSelector.scheduleRefresh("probe-all");
                Toast.makeText(this.activity, "正在探测全部线路…", 0).show();
                return;
            }
            case 1: {
                DiagnosticsActivity act = this.activity;
                Toast.makeText(act, "正在拉取线路配置…", 0).show();
                // The pull runs off the UI thread, so the toast above appears at once, before any
                // result.
                act.executor.execute(new DispatchTask(this.app, 6, act));
                return;
            }
            case 2: {
                DiagnosticsActivity act = this.activity;
                // The dialog listener receives this EditText and reads its text only when the
                // positive button is pressed.
                TextView input = new EditText(act);
                input.setHint("例如 line1.example.com");
                input.setSingleLine();
                new AlertDialog.Builder(act).setTitle("手动添加线路域名")
                        .setView(input).setPositiveButton("添加", new DialogClickListener(this.app, input, act, 0))
                        .setNegativeButton("取消", null).show();
                return;
            }
            default: {
                Activity act = this.activity;
                App app = this.app;
                String name = app.getConfig().remote.telegramName;
                // An empty configured name falls back to the built-in bot name.
                if (name.length() == 0) {
                    name = "example_helper_bot";
                }
                // prefer the Telegram app, fall back to the web link
                try {
                    // 268435456 is FLAG_ACTIVITY_NEW_TASK. If no app handles the tg: URI,
                    // startActivity throws, and the catch opens the same name as a t.me web URL.
                    act.startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse("tg://resolve?domain=".concat(name))).addFlags(268435456));
                } catch (Exception e) {
                    Uri uri = Uri.parse("https://t.me/".concat(name));
                    CommonUtils.openUrl(act, uri);
                }
                return;
            }
        }
    }

    /**
     * Used for modes other than 0; the argument order differs from the two-argument constructor.
     */
    public DiagnosticsClickListener(DiagnosticsActivity activity, App app, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.app = app;
    }
}
