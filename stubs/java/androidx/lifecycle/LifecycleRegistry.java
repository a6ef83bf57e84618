// Stand-in for androidx lifecycle-runtime's LifecycleRegistry: only the event hook the bundled dispatcher calls.
package androidx.lifecycle;

public final class LifecycleRegistry {
    public void handleLifecycleEvent(Lifecycle.Event event) {
    }
}
