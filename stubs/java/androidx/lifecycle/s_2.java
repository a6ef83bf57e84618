// Stand-in for androidx lifecycle-runtime's LifecycleRegistry: only the event hook the bundled dispatcher calls.
package androidx.lifecycle;

public final class s_2 {
    public void d(Lifecycle.Event event) {
    }
}
