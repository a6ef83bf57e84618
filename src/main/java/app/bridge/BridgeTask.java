package app.bridge;

import com.talsanor.app.bridge.NativeBridge;

/**
 * A bridge call posted to the UI thread: mode 0 checks for an update, mode 1 opens the diagnostics screen.
 */
public final class BridgeTask implements Runnable {
    public final NativeBridge bridge;
    public final int mode;

    public BridgeTask(NativeBridge bridge, int mode) {
        this.bridge = bridge;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (this.mode == 0) {
            NativeBridge.runCheckUpdate(this.bridge);
        } else {
            NativeBridge.runOpenDiagnostics(this.bridge);
        }
    }
}
