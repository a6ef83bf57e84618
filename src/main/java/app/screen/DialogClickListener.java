/*
 * Handles a dialog's positive button in one of two modes, and each mode casts the three untyped
 * fields differently. In mode 0 they hold the App, the EditText and the DiagnosticsActivity. The
 * typed host is normalized, added to the route selector's hosts, the stored remote config is
 * reapplied, and a refresh is scheduled. In any other mode they hold the UpdateManager, an
 * Activity and the ArtifactInfo, and a non-cancellable progress dialog is shown while a
 * BackgroundTask handles that artifact.
 */
package app.screen;

import app.routing.ArtifactInfo;
import app.routing.RouteSelector;
import app.update.BackgroundTask;
import app.update.UpdateManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import com.talsanor.app.App;
import com.talsanor.app.ui.DiagnosticsActivity;

import java.util.Locale;

import kotlin.text.StringsKt;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object state;
    public final KeyEvent.Callback input;
    public final Object extra;

    public DialogClickListener(Object state, KeyEvent.Callback input, Object extra, int mode) {
        this.mode = mode;
        this.state = state;
        this.input = input;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface iface, int which) {
        switch (this.mode) {
            // add the typed host (scheme and path stripped) and schedule a new probe
            case 0: {
                App app = (App) state;
                EditText edit = (EditText) input;
                DiagnosticsActivity act = (DiagnosticsActivity) extra;

                RouteSelector selector = app.getRouteState();
                String raw = edit.getText().toString();
                String lowered = StringsKt.trim(raw).toString().toLowerCase(Locale.ROOT);
                raw = StringsKt.removePrefix(StringsKt.removePrefix(lowered, "https://"), "http://");
                raw = StringsKt.substringBefore(raw, '/', raw);
                // Blank input adds nothing, yet the confirmation toast below still shows.
                if (raw.length() != 0) {
                    selector.hosts.add(raw);
                    selector.applyConfig(selector.store.remote);
                    selector.scheduleRefresh("manual-add");
                }
                Toast.makeText(act, "已加入探测", 0).show();
                return;
            }
            // start a background download of the update, show progress while it runs
            default: {
                UpdateManager updater = (UpdateManager) state;
                Activity act = (Activity) input;
                ArtifactInfo info = (ArtifactInfo) extra;

                // Cleared because pressing a button dismisses the update prompt.
                updater.updateDialogShown = false;
                ProgressDialog progress = new ProgressDialog(act);
                progress.setTitle("正在下载 v".concat(info.version));
                // Style 1 is the horizontal bar, capped at 100. It starts indeterminate until a
                // percentage is set.
                progress.setProgressStyle(1);
                progress.setMax(100);
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.show();

                // The progress dialog goes to the task along with the activity and artifact. Since
                // the user cannot cancel it, closing it is left to that task.
                updater.executor.execute(new BackgroundTask(updater, info, act, progress, 0));
                return;
            }
        }
    }
}
