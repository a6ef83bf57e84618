/*
 * Runs one of three follow-up jobs for MainActivity, picked by mode. Mode 0 hides the loading
 * overlay after its fade. Mode 1 runs the post-load checks for an app update and a missing web
 * bundle. Any other mode sets up the WebView again and reloads the gateway.
 */
package app.screen;

import android.content.SharedPreferences;
import android.view.View;

import app.bundle.BundleManager;
import app.routing.ArtifactInfo;
import app.runtime.DispatchTask;
import app.support.CommonUtils;
import app.update.UpdateManager;

import com.talsanor.app.ui.MainActivity;

import java.io.File;
import java.util.Objects;

public final class MainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0: {
                MainActivity act = this.activity;
                View overlay = act.loadingOverlay;
                // 8 is View.GONE. Alpha goes back to 1 so the overlay is opaque the next time it
                // is made visible.
                overlay.setVisibility(8);
                View overlay2 = act.loadingOverlay;
                overlay2.setAlpha(1f);
                return;
            }
            // check for an app update, then fetch the web bundle if it is missing (at most every 10 minutes)
            case 1: {
                MainActivity act = this.activity;
                CommonUtils.getApp().getUpdater().checkForUpdate(act, false);

                UpdateManager mu = CommonUtils.getApp().getUpdater();
                ArtifactInfo update = mu.app.getConfig().remote.bundle;
                // A bundle is fetched only when it has a version, needs version code 10 or lower,
                // and differs from the installed web bundle version.
                if (update != null && update.version.length() != 0 && update.minVersionCode <= 10 &&
                        !Objects.equals(mu.app.getWebInfo().version(), update.version)) {
                    BundleManager wb = mu.app.getWebInfo();
                    String bv = update.version;
                    // Skips the download if that version's index.html already exists under
                    // webRoot.
                    if (!new File(new File(wb.webRoot, bv), "index.html").isFile()) {
                        long now = System.currentTimeMillis();
                        SharedPreferences prefs = mu.prefs;
                        // 600000 ms is 10 minutes. Example: a try at t=0 blocks new tries until
                        // t=600000. The time is stored before the task is queued, so calls within
                        // that window do nothing.
                        if (now - prefs.getLong("bundleLastTry", 0) >= 600000) {
                            prefs.edit().putLong("bundleLastTry", now).apply();
                            mu.executor.execute(new DispatchTask(mu, 7, update));
                        }
                    }
                }
                return;
            }
            default:
                MainActivity mainAct = this.activity;
                // Used after the render process is lost; setup runs before loadGateway.
                mainAct.setupWebView();
                mainAct.loadGateway();
                return;
        }
    }
}
