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

    /** A piece of work given to the executor; it stops counting once it ends or is released. */
    public static final class Work<T> {

        private final java.util.concurrent.atomic.AtomicBoolean counted = new java.util.concurrent.atomic.AtomicBoolean(true);
        private Future<T> future;

        public Future<T> future() {
            return future;
        }

        /** No longer waited for by awaitAll, though it may still run. */
        public void release() {
            if (counted.compareAndSet(true, false)) {
                synchronized (LOCK) {
                    pending--;
                    LOCK.notifyAll();
                }
            }
        }
    }

    public static <T> Work<T> start(Callable<T> work) {
        Work<T> handle = new Work<>();
        synchronized (LOCK) {
            pending++;
        }
        handle.future = EXECUTOR.submit(() -> {
            try {
                return work.call();
            } finally {
                handle.release();
            }
        });
        return handle;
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
