package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the host platform's thread pools: runs a task in the background, skipping it while
 * a task of the same name is still pending or running.
 */
public class ThreadPools {
    private static final Map<String, Boolean> RUNNING = new ConcurrentHashMap<>();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ThreadPools-executeOnce");
        thread.setDaemon(true);
        return thread;
    });

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        if (RUNNING.putIfAbsent(name, Boolean.TRUE) != null) {
            return;
        }
        POOL.execute(() -> {
            try {
                task.run();
            } finally {
                RUNNING.remove(name);
            }
        });
    }
}
