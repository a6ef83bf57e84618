package app.gateway;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named by kind: 0 gateway, 1 route probing, 2 updates, 3 diagnostics.
 */
public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;

    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        String name;
        switch (this.kind) {
            case 0:
                name = "sd-gateway-";
                break;
            case 1:
                name = "sd-probe-";
                break;
            case 2:
                name = "sd-update-";
                break;
            default:
                name = "sd-diag-";
                break;
        }
        Thread thread = new Thread(runnable, name + this.count.incrementAndGet());
        // Daemon threads never keep the process alive
        thread.setDaemon(true);
        return thread;
    }
}
