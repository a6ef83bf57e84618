// Stand-in for androidx core's ActivityRecreator lifecycle callbacks: registered by the bundled code, does nothing.
package recreator;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Ignores every event; the androidx callbacks track the activity's start and destruction.
 */
public final class LifecycleCheckCallbacks implements Application.ActivityLifecycleCallbacks {
    public LifecycleCheckCallbacks(Activity activity) {
    }

    public void onActivityCreated(Activity a, Bundle b) {
    }

    public void onActivityStarted(Activity a) {
    }

    public void onActivityResumed(Activity a) {
    }

    public void onActivityPaused(Activity a) {
    }

    public void onActivityStopped(Activity a) {
    }

    public void onActivitySaveInstanceState(Activity a, Bundle b) {
    }

    public void onActivityDestroyed(Activity a) {
    }
}
