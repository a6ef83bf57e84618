// Stand-in for androidx lifecycle-process's ProcessLifecycleOwner: the counters and registry its dispatch uses.
package androidx.lifecycle;

public final class x_2 {
    public int c;
    public int d;
    public boolean e;
    public boolean f;
    public final s_2 h = new s_2();
}
