package app.runtime;

import app.bundle.BundleManager;
import app.routing.ArtifactInfo;
import app.routing.HostState;
import app.routing.RouteSelector;
import app.screen.UpdateToastRunnable;
import app.update.UpdateManager;

import com.talsanor.app.App;
import com.talsanor.app.bridge.NativeBridge;
import com.talsanor.app.ui.DiagnosticsActivity;

import java.io.File;

import kotlin.io.FilesKt;

/**
 * One runnable type for several posted jobs; mode selects the job and the types target and arg are cast to.
 */
public final class DispatchTask implements Runnable {
    public final Object target;
    public final int mode;
    public final Object arg;

    public DispatchTask(Object target, int mode, Object arg) {
        this.target = target;
        this.mode = mode;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 1:
                NativeBridge.runOpenExternal((NativeBridge) this.target, (String) this.arg);
                return;
            case 4:
                ((RouteSelector) this.target).probe((HostState) this.arg);
                return;
            case 6: {
                // manual config pull from the diagnostics screen
                App app = (App) this.target;
                DiagnosticsActivity act = (DiagnosticsActivity) this.arg;
                boolean changed = app.getConfig().load(app.getRouteState(), app.getSettings(), "manual");
                act.runOnUiThread(new UpdateToastRunnable(act, changed));
                return;
            }
            case 7: {
                // download, verify and unpack the web bundle, then make it the one the gateway serves
                UpdateManager updater = (UpdateManager) this.target;
                ArtifactInfo bundle = (ArtifactInfo) this.arg;
                BundleManager bundles = updater.app.getWebInfo();
                File zip = new File(updater.app.getCacheDir(), "bundle-" + bundle.version + ".zip");
                File dir = new File(bundles.webRoot, bundle.version);
                try {
                    if (!updater.downloadApk(bundle, zip, null)) {
                        return;
                    }
                    FilesKt.deleteRecursively(dir);
                    UpdateManager.unzip(zip, dir);
                    if (!new File(dir, "index.html").isFile()) {
                        FilesKt.deleteRecursively(dir);
                        return;
                    }
                    bundles.prefs.edit().putString("version", bundle.version).putInt("bootFails", 0).apply();
                    bundles.source = null;
                } catch (Exception e) {
                    // An unreadable zip, or an entry escaping the folder (SecurityException), leaves nothing installed.
                    FilesKt.deleteRecursively(dir);
                } finally {
                    zip.delete();
                }
                return;
            }
            default:
                return;
        }
    }
}
