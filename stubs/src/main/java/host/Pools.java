// Plain stand-in of the host platform: the JVM executor behind the host's thread pools. It counts
// the work it was given, so the runner and tests can wait for it before they read the store.
package host;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class Pools {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private static final Object LOCK = new Object();
    private static int pending;

    private Pools() {
    }

    public static <T> Future<T> submit(Callable<T> work) {
        synchronized (LOCK) {
            pending++;
        }
        return EXECUTOR.submit(() -> {
            try {
                return work.call();
            } finally {
                synchronized (LOCK) {
                    pending--;
                    LOCK.notifyAll();
                }
            }
        });
    }

    public static Future<?> execute(Runnable work) {
        return submit(() -> {
            work.run();
            return null;
        });
    }

    /** Waits until all work given so far has run. */
    public static void awaitAll() throws InterruptedException {
        synchronized (LOCK) {
            while (pending > 0) {
                LOCK.wait();
            }
        }
    }
}
