// Stand-in for androidx core's ActivityRecreator runnables: mode 1 unregisters the callbacks.
package p;

import android.app.Application;

public final class b implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;

    public b(c_2 callbacks, int mode, Object token) {
        this.mode = mode;
        this.first = callbacks;
        this.second = token;
    }

    public b(Application application, c_2 callbacks, int mode, boolean unused) {
        this.mode = mode;
        this.first = application;
        this.second = callbacks;
    }

    public void run() {
        if (mode == 1) {
            ((Application) first).unregisterActivityLifecycleCallbacks((c_2) second);
        }
    }
}
