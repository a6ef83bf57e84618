/*
 * Shows a short toast on the diagnostics screen saying whether the route configuration was
 * updated, with the text chosen by updated.
 */
package app.screen;

import android.widget.Toast;

import com.talsanor.app.ui.DiagnosticsActivity;

public final class UpdateToastRunnable implements Runnable {
    public final DiagnosticsActivity activity;
    public final boolean updated;

    public UpdateToastRunnable(DiagnosticsActivity activity, boolean updated) {
        this.activity = activity;
        this.updated = updated;
    }

    @Override
    public final void run() {
        String msg = updated ? "线路配置已更新" : "没有更新";
        Toast.makeText(this.activity, msg, 0).show();
    }
}
