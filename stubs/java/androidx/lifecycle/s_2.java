// Stand-in for androidx lifecycle-runtime's LifecycleRegistry: records the last event handed to it.
package androidx.lifecycle;

public final class s_2 {
    public Lifecycle.Event last;

    public void d(Lifecycle.Event event) {
        last = event;
    }
}
