// Stand-in for androidx core's ActivityRecreator runnables: only the two constructors the bundled code calls.
package recreator;

import android.app.Application;

public final class RecreatorRunnable implements Runnable {
    public RecreatorRunnable(LifecycleCheckCallbacks callbacks, int mode, Object token) {
    }

    public RecreatorRunnable(Application application, LifecycleCheckCallbacks callbacks, int mode, boolean unused) {
    }

    public void run() {
    }
}
