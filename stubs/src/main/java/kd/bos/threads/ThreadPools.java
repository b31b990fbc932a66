// Plain stand-in of the host platform: hands out named thread pools running on host.Pools.
package kd.bos.threads;

public class ThreadPools {

    public static ThreadPool newCachedThreadPool(String name) {
        return new ThreadPool(name);
    }

    public static ThreadPool newCachedThreadPool(String name, int core, int max) {
        return new ThreadPool(name);
    }
}
