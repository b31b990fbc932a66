// Plain stand-in of the host platform: a named thread pool; the work runs on host.Pools with the
// caller's request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import host.Pools;
import kd.bos.context.RequestContext;

public class ThreadPool {

    private final String name;

    public ThreadPool(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void execute(Runnable work) {
        execute(work, RequestContext.get());
    }

    public void execute(Runnable work, RequestContext ctx) {
        Pools.execute(() -> {
            RequestContext.set(ctx);
            work.run();
        });
    }

    public Future<?> submit(Runnable work) {
        RequestContext ctx = RequestContext.get();
        return Pools.execute(() -> {
            RequestContext.set(ctx);
            work.run();
        });
    }

    public <T> Future<T> submit(Callable<T> work) {
        RequestContext ctx = RequestContext.get();
        return Pools.submit(() -> {
            RequestContext.set(ctx);
            return work.call();
        });
    }

    public void close() {
    }
}
