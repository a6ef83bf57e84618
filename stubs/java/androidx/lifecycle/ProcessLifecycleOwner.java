// Stand-in for androidx lifecycle-process's ProcessLifecycleOwner: the counters and registry its dispatch uses.
package androidx.lifecycle;

public final class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public final LifecycleRegistry registry = new LifecycleRegistry();
}
