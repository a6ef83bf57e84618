// Stand-in for androidx core's ActivityRecreator runnables: only the two constructors the bundled code calls.
package p;

import android.app.Application;

public final class b implements Runnable {
    public b(c_2 callbacks, int mode, Object token) {
    }

    public b(Application application, c_2 callbacks, int mode, boolean unused) {
    }

    public void run() {
    }
}
