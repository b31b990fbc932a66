// Plain stand-in of the host platform: a named thread pool; the work runs on host.Pools with the
// caller's request context. Closing the pool lets its running work finish, but the runner no
// longer waits for it.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import host.Pools;
import kd.bos.context.RequestContext;

public class ThreadPool {

    private final String name;
    private final List<Pools.Work<?>> work = new CopyOnWriteArrayList<>();

    public ThreadPool(String name) {
        this.name = name;
    }

    public void execute(Runnable work) {
        execute(work, RequestContext.get());
    }

    public void execute(Runnable task, RequestContext ctx) {
        submit(task, ctx);
    }

    private Future<?> submit(Runnable task, RequestContext ctx) {
        return submit(() -> {
            task.run();
            return null;
        }, ctx);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContext.get());
    }

    private <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
        Pools.Work<T> handle = Pools.start(() -> {
            RequestContext.set(ctx);
            return task.call();
        });
        work.add(handle);
        return handle.future();
    }

    public void close() {
        for (Pools.Work<?> handle : work) {
            handle.release();
        }
    }
}
